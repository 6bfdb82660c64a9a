/*
 * Carries a snapshot of the device's state as a Gson payload with two-letter JSON keys: battery,
 * connection, signal, cell, network mode, client version, user name and location. It has no logic.
 * Values are set through the ten-argument constructor or the setters, and Gson reads them back
 * when it serializes.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceStatus {
    @Expose
    @SerializedName("EF")
    private Integer enabledFeatures;

    /**
     * Boxed Integer and Double fields stay null when not set. A default Gson leaves null fields
     * out of its output, so a missing reading drops its key entirely.
     */
    @Expose
    @SerializedName("BL")
    private Integer batteryLevel;

    @Expose
    @SerializedName("CT")
    private String connectionType;

    @Expose
    @SerializedName("SS")
    private Integer signalStrength;

    @Expose
    @SerializedName("CL")
    private String cellID;

    @Expose
    @SerializedName("NM")
    private String networkMode;

    @Expose
    @SerializedName("CV")
    private String clientVersion;


    @Expose
    @SerializedName("UN")
    private String Username;

    @Expose
    @SerializedName("LT")
    private Double Lat;

    @Expose
    @SerializedName("LN")
    private Double Lng;


    public DeviceStatus() {
    }

    /**
     * Argument order matters because neighbouring parameters share a type. connType, cellId,
     * networkMode and appVersion are all strings, so swapping two of them still compiles.
     */
    public DeviceStatus(Integer enabledFeatures, Integer batteryLevel, String connType, Integer signalStrength, String cellId, String networkMode, String appVersion,String username, Double lat, Double lng) {
        this.enabledFeatures = enabledFeatures;
        this.batteryLevel = batteryLevel;
        this.connectionType = connType;
        this.signalStrength = signalStrength;
        this.cellID = cellId;
        this.networkMode = networkMode;
        this.clientVersion = appVersion;
        this.Username = username;
        this.Lat = lat;
        this.Lng = lng;
    }

    public Integer getEnabledFeatures() {
        return enabledFeatures;
    }
    public void setEnabledFeatures(Integer enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }
    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getConnectionType() {
        return connectionType;
    }
    public void setConnectionType(String conn) {
        this.connectionType = conn;
    }

    public Integer getSignalStrength() {
        return signalStrength;
    }
    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * getCellId and setCellID both work on cellID, which is sent under "CL".
     */
    public String getCellId() {
        return cellID;
    }
    public void setCellID(String cellId) {
        this.cellID = cellId;
    }

    public String getNetworkMode() {
        return networkMode;
    }
    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    /**
     * These accessor names differ from the field: getAppVersion and setAppVersion read and write
     * clientVersion, which is sent under "CV".
     */
    public String getAppVersion() {
        return clientVersion;
    }
    public void setAppVersion(String appVersion) {
        this.clientVersion = appVersion;
    }


    public String getUsername() {
        return Username;
    }
    public void setUsername(String username) {
        this.Username = username;
    }

    public Double getLat() {
        return Lat;
    }
    public void setLat(Double lat) {
        this.Lat = lat;
    }

    public Double getLng() {
        return Lng;
    }
    public void setLng(Double lng) {
        this.Lng = lng;
    }
}
