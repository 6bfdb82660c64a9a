/*
 * Holds one message carried in an ExperientResponse: an integer ID, the message text and an
 * integer severity. Gson fills it, and it can be passed between Android components as a
 * Parcelable. Parceling writes an int, a string and an int, and readFromParcel must read the same
 * three in that order.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ExperientMessageInfo implements Parcelable {

    /**
     * Primitive ints default to 0 when the JSON leaves them out. An absent ID or severity
     * therefore cannot be told apart from 0.
     */
    @Expose
    private int MessageID;

    public int getMessageID() {
        return MessageID;
    }

    public void setMessageID(int messageID) {
        MessageID = messageID;
    }

    @Expose
    private String Message;

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    /**
     * Severity is a plain number, and no scale or meaning for its values is defined here.
     */
    @Expose
    private int Severity;

    public int getSeverity() {
        return Severity;
    }

    public void setSeverity(int severity) {
        Severity = severity;
    }

    public ExperientMessageInfo() {
    }

    public static final Parcelable.Creator<ExperientMessageInfo> CREATOR = new Parcelable.Creator<ExperientMessageInfo>() {
        public ExperientMessageInfo createFromParcel(Parcel source) {
            return new ExperientMessageInfo(source);
        }

        public ExperientMessageInfo[] newArray(int size) {
            return new ExperientMessageInfo[size];
        }
    };

    public ExperientMessageInfo(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getMessageID());
        dest.writeString(getMessage());
        dest.writeInt(getSeverity());
    }

    public void readFromParcel(Parcel source) {
        setMessageID(source.readInt());
        setMessage(source.readString());
        setSeverity(source.readInt());
    }

}
