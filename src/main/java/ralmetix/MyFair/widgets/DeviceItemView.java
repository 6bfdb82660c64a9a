/*
 * Displays one Bluetooth device as a name, an address and an icon picked from its device class.
 * The constructor inflates the item layout and binds the three views once. Each setter writes to
 * one of them and swallows failures, so a bad value leaves the previous content in place.
 */
package ralmetix.MyFair.widgets;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class DeviceItemView extends RelativeLayout {

    private final TextView deviceName;
	private final TextView deviceAddress;
	private final ImageView deviceImage;

	
	
	public DeviceItemView(Context context) {
		super(context);
		View.inflate(context, R.layout.devitemlayout, this);
        deviceName = (TextView) findViewById(R.id.txtName);
		deviceAddress = (TextView)findViewById(R.id.txtAddress);
		deviceImage = (ImageView) findViewById(R.id.imgDeviceType);
	}
	
	/**
	 * A null name throws inside the try and is silently ignored, so the label keeps its old text.
	 * A name such as "Dev\r\n1" is shown as "Dev1".
	 */
	public void setDeviceName(String deviceName) {
        try {
            if (this.deviceName != null) {
                // strip line breaks from the reported name
                deviceName = deviceName.replaceAll("\r", "");
                deviceName = deviceName.replaceAll("\n", "");
                this.deviceName.setText(deviceName);
            }
        }
        catch (Exception ie) {}
	}
	
	public void setDeviceAddress(String deviceAddress) {
        try {
            if(this.deviceAddress != null)
                this.deviceAddress.setText(deviceAddress);
        }
        catch (Exception ie) {}
	}
	
	/**
	 * Matches the value against BluetoothClass.Device constants and two literal codes. Any other
	 * value, including computer or phone classes not listed, gets the module icon.
	 */
	public void setDeviceImage(int deviceClass) {
        try {
    		switch (deviceClass) {
    				case BluetoothClass.Device.COMPUTER_DESKTOP: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pc));break;
    				case BluetoothClass.Device.COMPUTER_LAPTOP: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.laptop));break;
    				case BluetoothClass.Device.PHONE_CELLULAR: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.phone));break;
    				case BluetoothClass.Device.PHONE_SMART: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.smartphone));break;
    				case 1600: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.reader));break;
    				case -400: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btag_icon));break;
    				default: deviceImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.module));
    		}
		} catch(Exception ex) {
		    ex.printStackTrace();
		}

	}

}
