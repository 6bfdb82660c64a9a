/*
 * Groups the values that describe one badge scan for an event: an API key, activation code, badge
 * ID, QR content, a card-chip value, the event ID and the scan time. It is a plain Gson payload
 * with no logic. Each JSON key is the field name as written, for example "QRContent".
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class ExperientDetailsInfo {

    @Expose
    private String APIKey;

    public String getAPIKey() {
        return APIKey;
    }

    public void setAPIKey(String aPIKey) {
        APIKey = aPIKey;
    }

    @Expose
    private String ActivationCode;

    public String getActivationCode() {
        return ActivationCode;
    }

    public void setActivationCode(String activationCode) {
        ActivationCode = activationCode;
    }

    @Expose
    private String BadgeID;

    public String getBadgeID() {
        return BadgeID;
    }

    public void setBadgeID(String badgeID) {
        BadgeID = badgeID;
    }

    @Expose
    private String QRContent;

    public String getQRContent() {
        return QRContent;
    }

    public void setQRContent(String qRContent) {
        QRContent = qRContent;
    }

    @Expose
    private String BCardChip;

    public String getBCardChip() {
        return BCardChip;
    }

    public void setBCardChip(String bCardChip) {
        BCardChip = bCardChip;
    }

    @Expose
    private String EventID;
    public String getEventID() {
        return EventID;
    }

    public void setEventID(String eventID) {
        EventID = eventID;
    }

    /**
     * ScanDate is a java.util.Date, so its JSON form follows the date format set on whichever Gson
     * instance is used.
     */
    @Expose
    private Date ScanDate;
    public Date getScanDate() {
        return ScanDate;
    }

    public void setScanDate(Date scanDate) {
        ScanDate = scanDate;
    }


}
