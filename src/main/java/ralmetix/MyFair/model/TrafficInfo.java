/*
 * Plain value object implementing ITrafficObject: a UUID, a Date and four long counters, each with
 * a getter and setter and no other logic. Every field carries @Expose, so a Gson built to honor
 * that annotation serializes all six under their field names. The class keeps no rules linking the
 * fields.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

import ralmetix.AndroidHelper.webservices.ITrafficObject;

import java.util.Date;
import java.util.UUID;

public class TrafficInfo implements ITrafficObject {
    /**
     * The UUID and Date stay null until set, while the long counters start at 0.
     */
    @Expose
    private UUID ID;

    @Expose
    private Date DT;

    @Expose
    private long IN;

    @Expose
    private long OU;

    @Expose
    private long TI;

    @Expose
    private long TO;

    public UUID getID() {
        return ID;
    }

    public void setID(UUID ID) {
        this.ID = ID;
    }

    public Date getDT() {
        return DT;
    }

    public void setDT(Date DT) {
        this.DT = DT;
    }

    public long getIN() {
        return IN;
    }

    public void setIN(long IN) {
        this.IN = IN;
    }

    public long getOU() {
        return OU;
    }

    public void setOU(long OU) {
        this.OU = OU;
    }

    public long getTI() {
        return TI;
    }

    public void setTI(long TI) {
        this.TI = TI;
    }

    public long getTO() {
        return TO;
    }

    public void setTO(long TO) {
        this.TO = TO;
    }
}
