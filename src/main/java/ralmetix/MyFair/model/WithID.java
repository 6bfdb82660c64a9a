/*
 * Generic wrapper around a single @Expose value iD that can travel as an Android Parcelable
 * because the value is written as a Serializable.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class WithID<T> implements Parcelable {
    @Expose
    protected T iD;

    public WithID() {
    }

    public WithID(T t) {
        iD = t;
    }

    public WithID(Parcel in) {
        this.readFromParcel(in);
    }

    public T getiD() {
        return iD;
    }

    public void setiD(T iD) {
        this.iD = iD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value must be Serializable at runtime, otherwise this cast throws
        // ClassCastException.
        dest.writeSerializable((Serializable) this.getiD());
    }

    public void readFromParcel(Parcel src) {
        // Unchecked cast: the object read from the Parcel is not checked against T here.
        this.setiD((T) src.readSerializable());
    }

    public static final Parcelable.Creator<WithID<?>> CREATOR = new Creator<WithID<?>>() {
        @Override
        public WithID<?> createFromParcel(Parcel source) {
            // The type argument is not kept in the Parcel, so CREATOR builds a WithID<Object> and
            // callers cast the value as needed.
            return new WithID<Object>(source);
        }

        @Override
        public WithID<?>[] newArray(int size) {
            return new WithID<?>[size];
        }
    };

}
