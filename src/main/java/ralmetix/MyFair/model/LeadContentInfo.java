/*
 * Bundles a badge id, scan id, event id, activation code and an array of content UUIDs into one
 * Gson-serialisable object. Every field is @Expose and, unlike most models here, it is not
 * Parcelable.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class LeadContentInfo  
{

    @Expose
    private String badgeID;
    @Expose 
    private String scanID;	
    @Expose
    private String eventID;
    @Expose 
    private String activationCode;
    @Expose 
    private UUID[] contentIDs;
    
    
	public String getBadgeID() {
		return badgeID;
	}
	/**
	 * The no-argument constructor lets Gson and other reflective code create an empty instance
	 * before filling its fields.
	 */
	public LeadContentInfo(){};
	
	public LeadContentInfo(String badgeID, String scanID, String event,
			String activationCode, UUID[] contents) {
		super();
		this.badgeID = badgeID;
		this.scanID = scanID;
		this.eventID = event;
		this.activationCode = activationCode;
		// The array is stored by reference, so later changes to the caller's array show up here.
		this.contentIDs = contents;
	}
	public void setBadgeID(String badgeID) {
		this.badgeID = badgeID;
	}
	public String getScanID() {
		return scanID;
	}
	public void setScanID(String scanID) {
		this.scanID = scanID;
	}
	public String getEventID() {
		return eventID;
	}
	public void setEventID(String event) {
		this.eventID = event;
	}
	public String getActivationCode() {
		return activationCode;
	}
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
	public UUID[] getContentIDs() {
		return contentIDs;
	}
	public void setContentIDs(UUID[] contents) {
		this.contentIDs = contents;
	}
	
}
