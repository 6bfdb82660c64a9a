/*
 * Describes an activation reply: it is read from JSON through the @Expose fields, stored as a row
 * of the ORMLite table "Activation", and passed between Android components as a Parcelable. Only
 * the plain string fields have @DatabaseField, so the event activations and the subscription
 * travel in JSON and parcels but are not stored in the table. writeToParcel and readFromParcel
 * must handle the eight values in the same order, because a Parcel is read back positionally.
 */
package ralmetix.MyFair.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="Activation")
public class ActivationResult implements Parcelable {

	/**
	 * Android rebuilds instances through the Parcel constructor, and uses newArray to allocate
	 * correctly typed arrays.
	 */
	public static final Parcelable.Creator<ActivationResult> CREATOR = new Parcelable.Creator<ActivationResult>() {
        public ActivationResult createFromParcel(Parcel source) {
            return new ActivationResult(source);
        }
        
        public ActivationResult[] newArray(int size) {
            return new ActivationResult[size];
        }
    };
	
	/**
	 * Primary key of the Activation table; with id = true, ORMLite looks up, updates and deletes
	 * rows by this code.
	 */
	@Expose @DatabaseField(id = true, unique = true)
	private String ActivationCode;
	
	@Expose @DatabaseField
	private String CompanyID;
	
	@Expose @DatabaseField
	private String CompanyName;
	
	@Expose 
	private EventActivationInfo[] EventActivations;
	
	@Expose @DatabaseField
	private String DeviceName;
	
	@Expose
	private SubscriptionInfo Subscription;
	
	@Expose @DatabaseField
	private String OrderID;
	
	@Expose @DatabaseField
	private String OrderDetailID;

	public String getActivationCode() {
		return ActivationCode;
	}

	public void setActivationCode(String activationCode) {
		ActivationCode = activationCode;
	}

	public String getCompanyID() {
		return CompanyID;
	}

	public void setCompanyID(String companyID) {
		CompanyID = companyID;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		CompanyName = companyName;
	}

	public EventActivationInfo[] getEventActivations() {
		return EventActivations;
	}

	public void setEventActivations(EventActivationInfo[] eventActivations) {
		EventActivations = eventActivations;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public SubscriptionInfo getSubscription() {
		return Subscription;
	}

	public void setSubscription(SubscriptionInfo subscription) {
		Subscription = subscription;
	}

	public String getOrderID() {
		return OrderID;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public String getOrderDetailID() {
		return OrderDetailID;
	}

	public void setOrderDetailID(String orderDetailID) {
		OrderDetailID = orderDetailID;
	}

	/**
	 * ORMLite and parcel-free callers need this no-argument constructor; every field starts null.
	 */
	public ActivationResult() {
		
	}
	
	public ActivationResult(Parcel source) {
		this.readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because none of the written values is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the contract with readFromParcel: adding, removing or reordering a field
		// here without the same change there shifts every later read.
		dest.writeString(this.getActivationCode());
		dest.writeString(this.getCompanyID());
		dest.writeString(this.getCompanyName());
		dest.writeParcelableArray(this.getEventActivations(), flags);
		dest.writeString(this.getDeviceName());
		dest.writeParcelable(this.getSubscription(), flags);
		dest.writeString(this.getOrderID());
		dest.writeString(this.getOrderDetailID());
	}
	
	public void readFromParcel(Parcel source){
		this.setActivationCode(source.readString());
		this.setCompanyID(source.readString());
		this.setCompanyName(source.readString());
		// readParcelableArray returns a Parcelable[], which cannot be cast to
		// EventActivationInfo[], so the elements are copied into a new typed array of the same
		// length. A null array leaves the field as it was.
		Parcelable[] temp = source.readParcelableArray(EventActivationInfo.class.getClassLoader());
		if (temp != null) {
			this.EventActivations = new EventActivationInfo[temp.length];
			System.arraycopy(temp, 0, this.EventActivations, 0, this.EventActivations.length);
		}
		this.setDeviceName(source.readString());
		// The SubscriptionInfo class loader lets the parcel find and instantiate that class; a
		// null subscription reads back as null.
		this.setSubscription((SubscriptionInfo)source.readParcelable(SubscriptionInfo.class.getClassLoader()));
		this.setOrderID(source.readString());
		this.setOrderDetailID(source.readString());
	}
	
}
