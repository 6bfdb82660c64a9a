/*
 * Holds the device details, client device mode, activation code and device code for an activation
 * request, filled either through the four-argument constructor or through setters. Every field
 * carries @Expose, so a Gson instance that only serializes exposed fields writes all four.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

public class ActivationData {

	@Expose
	private DeviceData DeviceData;
	@Expose
	private int ClientDeviceMode;
	@Expose
	private String ActivationCode;
	@Expose
	private String DeviceCode;

	public DeviceData getDeviceData() {
		return DeviceData;
	}

	public void setDeviceData(DeviceData deviceData) {
		DeviceData = deviceData;
	}

	public int getClientDeviceMode() {
		return ClientDeviceMode;
	}

	public void setClientDeviceMode(int clientDeviceMode) {
		ClientDeviceMode = clientDeviceMode;
	}

	public String getActivationCode() {
		return ActivationCode;
	}

	public void setActivationCode(String activationCode) {
		ActivationCode = activationCode;
	}

	public void setDeviceCode(String deviceCode) {
		DeviceCode = deviceCode;
	}

	/**
	 * Leaves the reference fields null and ClientDeviceMode at 0 until setters run.
	 */
	public ActivationData() {

	}

	public ActivationData(DeviceData deviceData, int deviceMode,
			String activationCode, String deviceCode) {
		super();
		DeviceData = deviceData;
		ClientDeviceMode = deviceMode;
		ActivationCode = activationCode;
		DeviceCode = deviceCode;
	}

}
