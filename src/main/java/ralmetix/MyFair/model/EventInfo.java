/*
 * Describes one event that is stored in an ORMLite table, filled from JSON by Gson, and passed
 * between Android components as a Parcelable. Fields marked @Expose are the ones a Gson instance
 * limited to @Expose reads and writes. The other six (create date, subscription, decryption key,
 * active features and the two Experient values) live only in the database and the parcel.
 * Parceling writes and reads fifteen values in one fixed order. isWithinValidDates compares the
 * start and end dates with the current day.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * No tableName is given, so ORMLite derives the table name from the class name.
 */
@DatabaseTable
public class EventInfo implements Parcelable {

    @Expose
    @DatabaseField(id = true, unique = true)
    private String EventID;

    public String getEventID() {
        return EventID;
    }

    public void setEventID(String eventID) {
        EventID = eventID;
    }

    @Expose
    @DatabaseField
    private String Title;

    /**
     * These event-name accessors read and write Title, so both JSON and the database column use
     * the name Title.
     */
    public String getEventName() {
        return Title;
    }

    public void setEventName(String eventName) {
        Title = eventName;
    }

    @Expose
    @DatabaseField
    private String EventCode;

    public String getEventCode() {
        return EventCode;
    }

    public void setEventCode(String code) {
        EventCode = code;
    }

    @Expose
    @DatabaseField
    private Date StartDate;

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date startDate) {
        StartDate = startDate;
    }

    @Expose
    @DatabaseField
    private Date EndDate;

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(Date endDate) {
        EndDate = endDate;
    }

    @Expose
    @DatabaseField
    private Integer TimezoneOffset;

    public Integer getTimezoneOffset() {
        return TimezoneOffset;
    }

    public void setTimezoneOffset(Integer timezoneOffset) {
        TimezoneOffset = timezoneOffset;
    }

    /**
     * Gson handles this as a nested ActivationResult object. The database keeps only its id in the
     * ActivationCode column and reloads the full object on query.
     */
    @Expose
    @DatabaseField(columnName = "ActivationCode", foreign = true, foreignAutoRefresh = true)
    private ActivationResult ActivationCode;

    public ActivationResult getActivationCode() {
        return ActivationCode;
    }

    public void setActivationCode(ActivationResult activation) {
        ActivationCode = activation;
    }

    @Expose
    @DatabaseField
    private boolean IsActivated;

    public boolean isActivated() {
        return IsActivated;
    }

    public void setIsActivated(boolean isActivated) {
        IsActivated = isActivated;
    }

    @Expose
    @DatabaseField
    private boolean IsSelected;

    public boolean isSelected() {
        return IsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        IsSelected = isSelected;
    }

    @DatabaseField
    private Date CreateDate;

    public Date getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(Date createDate) {
        CreateDate = createDate;
    }

    /**
     * Stored as a SubscriptionID foreign key and loaded together with the event.
     */
    @DatabaseField(columnName = "SubscriptionID", foreign = true, foreignAutoRefresh = true)
    private SubscriptionInfo Subscription;

    public SubscriptionInfo getSubscription() {
        return Subscription;
    }

    public void setSubscription(SubscriptionInfo subscription) {
        Subscription = subscription;
    }

    @DatabaseField
    private String DecryptionKey;

    public String getDecryptionKey() {
        return DecryptionKey;
    }

    public void setDecryptionKey(String decryptionKey) {
        DecryptionKey = decryptionKey;
    }

    /**
     * An int array has no column type of its own, so SERIALIZABLE stores it as a Java-serialized
     * blob.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] ActiveFeatures;

    public int[] getActiveFeatures() {
        return ActiveFeatures;
    }

    public void setActiveFeatures(int[] activeFeatures) {
        ActiveFeatures = activeFeatures;
    }

    @DatabaseField
    private String ExperientActivationCode;

    public String getExperientActivationCode() {
        return ExperientActivationCode;
    }

    public void setExperientActivationCode(String experientActivationCode) {
        ExperientActivationCode = experientActivationCode;
    }

    @DatabaseField
    private String ExperientBadgeID;

    public String getExperientBadgeID() {
        return ExperientBadgeID;
    }

    public void setExperientBadgeID(String experientBadgeID) {
        ExperientBadgeID = experientBadgeID;
    }


    public EventInfo() {
    }

    public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
        public EventInfo createFromParcel(Parcel source) {
            EventInfo eventInfo = new EventInfo(source);
            return eventInfo;
        }

        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    public EventInfo(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getEventID());
        dest.writeString(getEventName());
        dest.writeString(getEventCode());
        dest.writeSerializable(getStartDate());
        dest.writeSerializable(getEndDate());
        // TimezoneOffset is a boxed Integer written as Serializable, so a null offset comes back
        // as null rather than 0.
        dest.writeSerializable(getTimezoneOffset());
        dest.writeParcelable(getActivationCode(), flags);
        // Booleans travel as the strings "true" or "false" and are restored with
        // Boolean.parseBoolean, which returns false for any other text, including null.
        dest.writeString(String.valueOf(isActivated()));
        dest.writeString(String.valueOf(isSelected()));
        dest.writeSerializable(getCreateDate());
        dest.writeParcelable(getSubscription(), flags);
        dest.writeString(getDecryptionKey());
        dest.writeIntArray(getActiveFeatures());
        dest.writeString(getExperientActivationCode());
        dest.writeString(getExperientBadgeID());
    }

    /**
     * Reads must follow exactly the order writeToParcel used. One extra or missing read shifts
     * every later field.
     */
    public void readFromParcel(Parcel source) {
        setEventID(source.readString());
        setEventName(source.readString());
        setEventCode(source.readString());
        setStartDate((Date) source.readSerializable());
        setEndDate((Date) source.readSerializable());
        setTimezoneOffset((Integer) source.readSerializable());
        setActivationCode((ActivationResult) source.readParcelable(ActivationResult.class.getClassLoader()));
        setIsActivated(Boolean.parseBoolean(source.readString()));
        setIsSelected(Boolean.parseBoolean(source.readString()));
        setCreateDate((Date) source.readSerializable());
        setSubscription((SubscriptionInfo) source.readParcelable(SubscriptionInfo.class.getClassLoader()));
        setDecryptionKey(source.readString());
        setActiveFeatures(source.createIntArray());
        setExperientActivationCode(source.readString());
        setExperientBadgeID(source.readString());
    }

    // True from two days before the start date until two days after the end date.
    public boolean isWithinValidDates()
    {
        // The current time is taken once, so both bounds are checked against the same instant.
        Date now = new Date();
        boolean result = false;

        try
        {
            // A missing start or end date leaves the result false. Each bound counts whole
            // calendar days because isSameDay ignores the time. Example: the start is day D at
            // 18:00 and the end is day D+3. A check at 09:00 on D-2 passes through isSameDay, even
            // though that instant is before D-2 at 18:00. Checks keep passing through all of D+5
            // and fail from D+6.
            if(StartDate != null && EndDate != null )
                if(DateUtils.isSameDay(now, DateUtils.addDays(StartDate, -2)) || DateUtils.addDays(StartDate, -2).before(now))
                    if(DateUtils.isSameDay(now, DateUtils.addDays(EndDate, 2)) || DateUtils.addDays(EndDate, 2).after(now))
                        result = true;
        }
        catch(Exception ex)
        {
            // Any exception from the date arithmetic is printed, and the method returns false.
            ex.printStackTrace();
        }
        return  result;
    }
}
