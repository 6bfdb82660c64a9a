/*
 * Extends a base phone-info collector so that battery-level changes are forwarded to an optional
 * Android Handler, and so that DeviceStatus snapshots can be built on demand. Both snapshot
 * methods fill the status from the base class's network mode, cell, feature, battery and signal
 * readings plus the app version. When the connection type is "wifi", they then overwrite the
 * signal strength with the Wi-Fi RSSI. Battery changes that arrive before a handler is set are
 * dropped.
 */
package ralmetix.MyFair;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ralmetix.MyFair.model.DeviceStatus;

public class PhoneInfoCollector extends ralmetix.AndroidHelper.PhoneInfoCollector
{
	private WifiManager wifiManager;
	/**
	 * Receiver of battery-level messages; while null, batteryLevelChanged sends nothing.
	 */
	private Handler statusHandler;
	public Handler getStatusHandler()
	{
		return statusHandler;
	}

	public void setStatusHandler(Handler statusHandler)
	{
		this.statusHandler = statusHandler;
	}

	public PhoneInfoCollector(Context context)
	{
		super(context);
	}

	/**
	 * Signal changes are not forwarded; the snapshots read the listener's current value instead.
	 */
	@Override
	protected void signalStrengthChanged(int signalStrength)
	{
	}

	@Override
	protected void batteryLevelChanged(int percentage)
	{
		//send handler a message
		if (this.statusHandler != null)
		{
			// Uses message code 102 with the percentage stored under EXTRA_BATTERY_LEVEL;
			// sendToTarget then delivers it on the handler's own thread.
			Message msg = statusHandler.obtainMessage(102);
			Bundle caller = new Bundle();
			caller.putInt("EXTRA_BATTERY_LEVEL", percentage);
			msg.setData(caller);
			msg.sendToTarget();
		}
	}

	
	/**
	 * 
	 * @return A DeviceStatus object, with the Wi-Fi signal strength taken
	 *         through the given context when connected over Wi-Fi
	 */
	public DeviceStatus getLocalDeviceStatusExtended(Context context)
	{
		DeviceStatus status = new DeviceStatus();
		status.setNetworkMode(this.getCurrentNetworkMode());
		status.setCellID(this.getCellId());
		status.setEnabledFeatures(this.getEnabledFeatures());
		status.setBatteryLevel(this.getBatteryReceiver().getBatteryLevel());
		status.setSignalStrength(this.getPhoneStateListener()
				.getSignalStrength());
		status.setAppVersion(CommonHelper.versionName);
		status.setConnectionType(this.getCurrentConnectionType());
		// The check ignores case, so "WIFI" also matches, and the cellular strength set above is
		// replaced by the Wi-Fi RSSI in dBm.
		if ("wifi".equalsIgnoreCase(this.getCurrentConnectionType())){
			wifiManager=(WifiManager) context.getSystemService(getContext().WIFI_SERVICE);
			status.setSignalStrength(wifiManager.getConnectionInfo().getRssi());
			// Cleared right after use, so no WifiManager is kept between calls.
			wifiManager=null;
		}
		return status;
	}
	
	/**
	 * 
	 * @return A DeviceStatus object, with the Wi-Fi signal strength taken
	 *         through this collector's own context when connected over Wi-Fi
	 */
	public DeviceStatus getLocalDeviceStatus()
	{
		DeviceStatus status = new DeviceStatus();
		status.setNetworkMode(this.getCurrentNetworkMode());
		status.setCellID(this.getCellId());
		status.setEnabledFeatures(this.getEnabledFeatures());
		status.setBatteryLevel(this.getBatteryReceiver().getBatteryLevel());
		status.setSignalStrength(this.getPhoneStateListener()
				.getSignalStrength());
		status.setAppVersion(CommonHelper.versionName);
		status.setConnectionType(this.getCurrentConnectionType());
		if ("wifi".equalsIgnoreCase(this.getCurrentConnectionType())){
			// Same as the extended variant, but the Wi-Fi service is looked up through the
			// collector's own context.
			wifiManager=(WifiManager) getContext().getSystemService(getContext().WIFI_SERVICE);
			status.setSignalStrength(wifiManager.getConnectionInfo().getRssi());
			wifiManager=null;
		}
		return status;
	}


}
