/*
 * Describes one scan: the event, the business card and tag details read, the device name, a
 * numeric lead type and the reader serial, all marked @Expose for Gson. As a Parcelable it writes
 * the event, card, tag, device name and lead type in that order. It reads the same five values
 * back in the same order through the Parcel constructor, which CREATOR calls.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ScanInfo implements Parcelable {

    @Expose
    private EventInfo Event;
    @Expose
    private BCardInfo BCard;
    @Expose
    private TagInfo TagDetails;
    @Expose
    private String DeviceName;
    @Expose
    private int LeadType;
    @Expose
    private String readerSerial;

    public EventInfo getEvent() {
        return Event;
    }

    public void setEvent(EventInfo event) {
        Event = event;
    }

    public BCardInfo getBCard() {
        return BCard;
    }

    public void setBCard(BCardInfo bCard) {
        BCard = bCard;
    }

    public TagInfo getTagDetails() {
        return TagDetails;
    }

    public void setTagDetails(TagInfo tagDetails) {
        TagDetails = tagDetails;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public int getLeadType() {
        return LeadType;
    }

    public void setLeadType(int leadType) {
        LeadType = leadType;
    }

    public String getReaderSerial() {
        return readerSerial;
    }

    public void setReaderSerial(String readerSerial) {
        this.readerSerial = readerSerial;
    }

    public ScanInfo(){}

    public ScanInfo(Parcel source){
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nested object is written with writeParcelable, which records its class so
        // readFromParcel can rebuild it with the matching class loader. Null objects round-trip as
        // null.
        dest.writeParcelable(this.getEvent(), flags);
        dest.writeParcelable(this.getBCard(), flags);
        dest.writeParcelable(this.getTagDetails(), flags);
        dest.writeString(this.getDeviceName());
        // LeadType is a primitive int written with writeInt, and it stays zero when never set.
        dest.writeInt(this.getLeadType());
    }

    public void readFromParcel(Parcel source){
        // Reads must mirror the order in writeToParcel exactly, because parcel values carry no
        // field names.
        this.setEvent((EventInfo)source.readParcelable(EventInfo.class.getClassLoader()));
        this.setBCard((BCardInfo) source.readParcelable(BCardInfo.class.getClassLoader()));
        this.setTagDetails((TagInfo) source.readParcelable(TagInfo.class.getClassLoader()));
        this.setDeviceName(source.readString());
        this.setLeadType(source.readInt());
    }

    public static final Parcelable.Creator<ScanInfo> CREATOR
            = new Parcelable.Creator<ScanInfo>() {
        @Override
        public ScanInfo createFromParcel(Parcel in) {
            return new ScanInfo(in);
        }

        @Override
        public ScanInfo[] newArray(int size) {
            return new ScanInfo[size];
        }
    };
}
