/*
 * Pairs an id of any Serializable type, kept by WithID, with a text, and parcels both. The
 * superclass part goes first and the text after it, in the same order in the Parcel constructor
 * and in writeToParcel.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Info<T extends Serializable> extends WithID<T> implements Parcelable {

	public Info() {
	}

	public Info(T id, String text) {
		super(id);
		this.text = text;
	}

	public Info(Parcel source) {
		super(source);
		setText(source.readString());
	}

	// @formatter:off
	@Expose
	protected String text;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	// @formatter:on

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(getText());
	}

	public static final Creator<Info<?>> CREATOR = new Creator<Info<?>>() {

		@Override
		public Info<?> createFromParcel(Parcel source) {
			// The id's real type is not recorded here, so unparcelled objects come back typed as
			// Info<Serializable>.
			return new Info<Serializable>(source);
		}

		@Override
		public Info<?>[] newArray(int size) {
			return new Info[size];
		}

	};
}
