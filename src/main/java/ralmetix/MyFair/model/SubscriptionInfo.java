/*
 * Holds one account subscription: an ID, a start and end date, an int array of active features, a
 * key string and an active flag. It is stored as an ORMLite table row, mapped to JSON by Gson for
 * the @Expose fields, and passed between Android components as a Parcelable. writeToParcel and
 * readFromParcel must handle the fields in the same order, and CREATOR rebuilds an instance
 * through the Parcel constructor. isValid checks the current date against the stored date range.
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

@DatabaseTable
public class SubscriptionInfo implements Parcelable {

    /**
     * Primary key of the table (id = true), so two subscriptions with the same ID cannot be stored
     * as separate rows.
     */
    @Expose
    @DatabaseField(id = true, unique = true)
    private int AccountSubscriptionID;

    @Expose
    @DatabaseField
    private Date StartDate;

    @Expose
    @DatabaseField
    private Date EndDate;

    /**
     * DataType.SERIALIZABLE stores the whole array as serialized bytes in a single column.
     */
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] ActiveFeatures;

    @Expose
    @DatabaseField
    private String DecryptionKey;

    @DatabaseField
    private boolean isActive;

    public int getAccountSubscriptionID() {
        return AccountSubscriptionID;
    }

    public void setAccountSubscriptionID(int accountSubscriptionID) {
        AccountSubscriptionID = accountSubscriptionID;
    }

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date startDate) {
        StartDate = startDate;
    }

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(Date endDate) {
        EndDate = endDate;
    }

    public int[] getActiveFeatures() {
        return ActiveFeatures;
    }

    public void setActiveFeatures(int[] activeFeatures) {
        ActiveFeatures = activeFeatures;
    }

    public String getDecryptionKey() {
        return DecryptionKey;
    }

    public void setDecryptionKey(String decryptionKey) {
        DecryptionKey = decryptionKey;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public SubscriptionInfo() {
    }

    public SubscriptionInfo(Parcel in) {
        this.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read back by position, so this write order must match readFromParcel
        // exactly.
        dest.writeInt(this.getAccountSubscriptionID());
        dest.writeSerializable(this.getStartDate());
        dest.writeSerializable(this.getEndDate());
        dest.writeIntArray(this.getActiveFeatures());
        dest.writeString(this.getDecryptionKey());
        // The flag travels as the string "true" or "false" and comes back through
        // Boolean.parseBoolean, which turns any other value, null included, into false.
        dest.writeString(String.valueOf(this.isActive()));
    }

    public void readFromParcel(Parcel src) {
        this.setAccountSubscriptionID(src.readInt());
        this.setStartDate((Date) src.readSerializable());
        this.setEndDate((Date) src.readSerializable());
        // createIntArray returns null when a null array was written, so a missing feature list
        // survives the round trip as null.
        this.setActiveFeatures(src.createIntArray());
        this.setDecryptionKey(src.readString());
        this.setActive(Boolean.parseBoolean(src.readString()));
    }

    public static final Parcelable.Creator<SubscriptionInfo> CREATOR = new Parcelable.Creator<SubscriptionInfo>() {
        public SubscriptionInfo createFromParcel(Parcel in) {
            return new SubscriptionInfo(in);
        }

        public SubscriptionInfo[] newArray(int size) {
            return new SubscriptionInfo[size];
        }
    };

    /**
     * Returns true when today lies between StartDate and EndDate inclusive, by calendar day.
     * isSameDay lets the boundary days count regardless of time: with StartDate today at 18:00 and
     * now at 09:00, before() is false but isSameDay is true. A null date makes isSameDay throw
     * IllegalArgumentException, which is caught, so the result stays false.
     */
    public boolean isValid() {
        boolean valid = false;
        Date now = new Date();
        try {
            if (DateUtils.isSameDay(StartDate , now) || StartDate.before(now)) {
                if (DateUtils.isSameDay(now, EndDate)|| EndDate.after(now)) {
                    valid = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }
}
