/*
 * Holds the result of activating an event as received through Gson: the EventInfo itself, a
 * decryption key, the active feature numbers and an activation code. It can also be passed between
 * Android components. writeToParcel and readFromParcel must list the four fields in the same
 * order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class EventActivationInfo implements Parcelable {

    @Expose
    private EventInfo Event;

    public EventInfo getEvent() {
        return Event;
    }

    public void setEvent(EventInfo event) {
        Event = event;
    }

    @Expose
    private String DecryptionKey;

    public String getDecryptionKey() {
        return DecryptionKey;
    }

    public void setDecryptionKey(String decryptionKey) {
        DecryptionKey = decryptionKey;
    }

    /**
     * Feature numbers are plain ints, and nothing here defines what each number means.
     */
    @Expose
    private int[] ActiveFeatures;

    public int[] getActiveFeatures() {
        return ActiveFeatures;
    }

    public void setActiveFeatures(int[] activationFeatures) {
        ActiveFeatures = activationFeatures;
    }

    @Expose
    private String ExperientActivationCode;

    public String getExperientActivationCode() {
        return ExperientActivationCode;
    }

    public void setExperientActivationCode(String experientActivationCode) {
        ExperientActivationCode = experientActivationCode;
    }


    public EventActivationInfo() {
    }

    public static final Parcelable.Creator<EventActivationInfo> CREATOR = new Parcelable.Creator<EventActivationInfo>() {
        public EventActivationInfo createFromParcel(Parcel source) {
            return new EventActivationInfo(source);
        }

        public EventActivationInfo[] newArray(int size) {
            return new EventActivationInfo[size];
        }
    };

    public EventActivationInfo(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(getEvent(), flags);
        dest.writeString(getDecryptionKey());
        // writeIntArray stores the length first, so createIntArray rebuilds an array of the same
        // size. A null array is written as length -1 and read back as null.
        dest.writeIntArray(getActiveFeatures());
        dest.writeString(getExperientActivationCode());
    }

    public void readFromParcel(Parcel source) {
        // The nested EventInfo is written by its own writeToParcel and rebuilt through its
        // CREATOR, which is found through EventInfo's class loader.
        setEvent((EventInfo) source.readParcelable(EventInfo.class.getClassLoader()));
        setDecryptionKey(source.readString());
        setActiveFeatures(source.createIntArray());
        setExperientActivationCode(source.readString());
    }

}
