package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.UUID;

/**
 * A row of a section: id, text and alias. It has its own CREATOR, so a parcel gives back an
 * Item, not an Info.
 */
public class Item extends Info<UUID> {

	@Expose
	private String alias;

	public Item() {
	}

	public Item(UUID id, String text) {
		super(id, text);
	}

	public Item(UUID id, String text, String alias) {
		super(id, text);
		this.alias = alias;
	}

	public Item(Parcel source) {
		super(source);
		alias = source.readString();
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(alias);
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel source) {
			return new Item(source);
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
}
