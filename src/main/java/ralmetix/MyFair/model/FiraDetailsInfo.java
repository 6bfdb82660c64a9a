/*
 * Groups an email, badge code, activation code, event ID and scan time as a Gson payload. It is
 * built either through the five-argument constructor or field by field with the setters, and it
 * holds no logic.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class FiraDetailsInfo {

    @Expose
    private String Email;
    @Expose
    private String BadgeCode;
    @Expose
    private String ActivationCode;
    @Expose
    private String EventID;
    @Expose
    private Date ScanDate;

    public FiraDetailsInfo() {
    }

    /**
     * Arguments follow the field order. The first four are all strings, so swapped values still
     * compile and go out under the wrong JSON keys.
     */
    public FiraDetailsInfo(String email, String badgeCode, String activationCode, String eventID, Date scanDate) {
        Email = email;
        BadgeCode = badgeCode;
        ActivationCode = activationCode;
        EventID = eventID;
        ScanDate = scanDate;
    }
    public String getActivationCode() {
        return ActivationCode;
    }

    public void setActivationCode(String activationCode) {
        ActivationCode = activationCode;
    }

    public String getBadgeCode() {
        return BadgeCode;
    }

    public void setBadgeCode(String badgeCode) {
        BadgeCode = badgeCode;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }
    public String getEventID() {
        return EventID;
    }

    public void setEventID(String eventID) {
        EventID = eventID;
    }

    public Date getScanDate() {
        return ScanDate;
    }

    public void setScanDate(Date scanDate) {
        ScanDate = scanDate;
    }

}
