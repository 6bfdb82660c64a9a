/*
 * Stores raw sample data for an event as an ORMLite table row keyed by EventID, together with its
 * creation date and a submitted flag. It is also Parcelable: it writes the four fields in
 * declaration order and reads them back in that order through the Parcel constructor and CREATOR.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class RawSampleInfo implements Parcelable {

    /**
     * EventID is the primary key, so the table holds at most one row per event id.
     */
    @DatabaseField(id = true)
    private String EventID;

    @DatabaseField
    private String RawData;

    @DatabaseField
    private Date CreateDate;

    @DatabaseField
    private boolean HasBeenSubmitted;

    public String getEventID() {
        return EventID;
    }

    public void setEventID(String eventID) {
        EventID = eventID;
    }

    public String getRawData() {
        return RawData;
    }

    public void setRawData(String rawData) {
        RawData = rawData;
    }

    public Date getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(Date createDate) {
        CreateDate = createDate;
    }

    public boolean isHasBeenSubmitted() {
        return HasBeenSubmitted;
    }

    public void setHasBeenSubmitted(boolean hasBeenSubmitted) {
        HasBeenSubmitted = hasBeenSubmitted;
    }

    public RawSampleInfo(){}

    public RawSampleInfo(String eventID, String rawData, Date createDate, boolean hasBeenSubmitted){
        this.EventID = eventID;
        this.RawData = rawData;
        this.CreateDate = createDate;
        this.HasBeenSubmitted = hasBeenSubmitted;
    }

    public RawSampleInfo(Parcel source){
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getEventID());
        dest.writeString(this.getRawData());
        // Date is not a primitive parcel type, so it goes through writeSerializable, which also
        // lets a null date survive the round trip.
        dest.writeSerializable(this.getCreateDate());
        // The flag is sent as the string "true" or "false". readFromParcel parses it with
        // Boolean.parseBoolean, which turns anything other than "true" (ignoring case), including
        // null, into false.
        dest.writeString(String.valueOf(this.isHasBeenSubmitted()));
    }

    public void readFromParcel(Parcel source){
        this.setEventID(source.readString());
        this.setRawData(source.readString());
        this.setCreateDate((Date)source.readSerializable());
        this.setHasBeenSubmitted(Boolean.parseBoolean(source.readString()));
    }

    public static final Creator<RawSampleInfo> CREATOR = new Creator<RawSampleInfo>() {
        @Override
        public RawSampleInfo createFromParcel(Parcel source) {
            return new RawSampleInfo(source);
        }

        @Override
        public RawSampleInfo[] newArray(int size) {
            return new RawSampleInfo[size];
        }
    };
}
