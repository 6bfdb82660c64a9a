package ralmetix.MyFair.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.widgets.DeviceItemView;

import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * A Vector of the discovered bluetooth devices mapped to a list of views
 * @see BluetoothDevice
 */
public class DeviceDiscoveryAdapter extends BaseAdapter {
	/**
	 * Contains all the discovered {@link BluetoothDevice}
	 * @see BluetoothDevice
	 */
	private final Vector<BluetoothDevice> devices;
	private final Context context;
	
	/**
	 * Returns the live Vector, not a copy. Changes made through it reach the list only after
	 * notifyDataSetChanged.
	 */
	public Vector<BluetoothDevice> getDevices() {
		return devices;
	}
	
	
	/**
	 * Constructor that inits an empty devices Vector
	 * @param cntxt
	 */
	public DeviceDiscoveryAdapter(Context cntxt) {
		context = cntxt;
		devices = new Vector<BluetoothDevice>();
	}
	
	/**
	 * The given Vector is shared with the caller, not copied. With null, add skips the device, but
	 * clear, getCount and getView need a Vector.
	 */
	public DeviceDiscoveryAdapter(Context cntxt, Vector<BluetoothDevice> deviceList) {
		this.context = cntxt;
		this.devices = deviceList;
	}
	
	/**
	 * Add a new device in the devices Vector
	 * @param newDevice
	 * @see DeviceDiscoveryAdapter
	 */
	public void add(BluetoothDevice newDevice) {
		if (devices != null) {
			devices.add(newDevice);	
			// Refreshes on every add, so each discovered device shows as soon as it is added.
			notifyDataSetChanged();		
		}
	}
	
	/**
	 * Clean the devices Vector
	 */
	public void clear() {
		devices.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}
	
	@Override
	public BluetoothDevice getItem(int position) {
		return devices.elementAt(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the Vector is cleared or reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {		
		// Only DeviceItemView rows are created here, so a recycled view can be cast.
		if (view == null) {
			SoftReference<DeviceItemView> nView  = new SoftReference<DeviceItemView>(new DeviceItemView(context));
			view = nView.get();
		}
		
		((DeviceItemView)view).setDeviceName(devices.elementAt(position).getName());
		((DeviceItemView)view).setDeviceAddress(devices.elementAt(position).getAddress());
		// The name is checked first, so isBTagDevice is only asked about devices that report a
		// name. Other devices use their Bluetooth class, or -1000 when they have none.
		if (devices.elementAt(position).getName() != null && CommonHelper.isBTagDevice(devices.elementAt(position))) {
			((DeviceItemView)view).setDeviceImage(-400);
		}
		else {
			
			((DeviceItemView)view).setDeviceImage(devices.elementAt(position).getBluetoothClass() != null ? devices.elementAt(position).getBluetoothClass().getDeviceClass() : -1000);
		}
		return view;
	}





}
