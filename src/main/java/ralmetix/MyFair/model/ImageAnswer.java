/*
 * Holds one image answer (an id, the raw image bytes and a creation date) and moves it between
 * Android components as a Parcel. readFromParcel must read the three values in exactly the order
 * writeToParcel writes them. The @Expose fields also let Gson send it as JSON.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class ImageAnswer implements Parcelable {
	public ImageAnswer()
	{
		
	}
	
	public ImageAnswer(Parcel source)
	{
		readFromParcel(source);
	}
	
	// @formatter:off
	@Expose
	private UUID PhotoID;
	
	public UUID getPhotoID() { return PhotoID; }
	public void setPhotoID(UUID photoID) { PhotoID = photoID; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	private byte[] Image;
	
	public byte[] getImage() { return Image; }
	public void setImage(byte[] image) { Image = image; }
	// @formatter:on
	
	// @formatter:off
	@Expose
	private Date CreateDate;
	
	public Date getCreateDate() { return CreateDate; }
	public void setCreateDate(Date createDate) { CreateDate = createDate; }
	// @formatter:on

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(PhotoID);
		// Null image bytes are written as a null marker, so createByteArray in readFromParcel
		// returns null rather than an empty array.
		dest.writeByteArray(Image);
		dest.writeSerializable(CreateDate);
	}

	public void readFromParcel(Parcel source) {
		PhotoID = (UUID)source.readSerializable();
		Image = source.createByteArray();
		CreateDate = (Date)source.readSerializable();
	}
	
	public static final Parcelable.Creator<ImageAnswer> CREATOR = new Parcelable.Creator<ImageAnswer>(){

		@Override
		public ImageAnswer createFromParcel(Parcel source) {
			return new ImageAnswer(source);
		}

		@Override
		public ImageAnswer[] newArray(int size) {
			return new ImageAnswer[size];
		}
		
	};
}
