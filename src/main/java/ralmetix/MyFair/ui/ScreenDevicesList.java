/*
 * Lists nearby Bluetooth devices found by discovery and hands a tapped device's address to
 * CommonHelper.connectBTag, along with the connection mode read from the launching intent.
 * onCreate builds the list adapter, registers a receiver for ACTION_FOUND on the application
 * context and starts a first scan. refreshDeviceList restarts discovery, empties the list and the
 * set of seen addresses, and spins the refresh icon. The receiver adds each named device once,
 * keyed by its address, and stops the spin. onDestroy unregisters the receiver and nulls the
 * address list, and the receiver checks that list before adding.
 */
package ralmetix.MyFair.ui;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.adapters.DeviceDiscoveryAdapter;

import java.util.Vector;

public class ScreenDevicesList extends ListActivity  {

	   /**
	    * Intent extra key carrying one of the CONN_MODE_* values; when it is absent, onCreate
	    * falls back to CONN_MODE_EXTERNAL.
	    */
	   public static final String EXTRA_CONNECT_MODE = "ralmetix.extra.connect.mode";
		
	    public static final int REQUEST_DEVICE_SEARCH_RESULTS = 11;
	    
	    public static final int CONN_MODE_EXTERNAL  = 1;  // for external card reader device
	    public static final int CONN_MODE_DUMP      = 2;  // for dump biz card info 
	    
	    /**
	     * Passed unchanged to connectBTag for every selection; it stays 0 only until onCreate
	     * reads the extra.
	     */
	    private int connectionMode = 0;
	    public static BluetoothDevice conDevice =null;
	    
		private ImageView imgRefreshScan;
		private DeviceDiscoveryAdapter deviceDiscAdapter;
		/**
		 * Addresses listed since the last refresh, used to drop repeat ACTION_FOUND broadcasts for
		 * the same device; it is null after onDestroy.
		 */
		private Vector<String> foundMACAddresses;
		
		
	   @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.devices_list);
			
			PackageInfo pInfo = null;
			try {
				pInfo = ScreenDevicesList.this.getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (Exception exp){
			}
			
			connectionMode = getIntent().getIntExtra(EXTRA_CONNECT_MODE, CONN_MODE_EXTERNAL);
			String title = getString(R.string.app_name);
			// If the package lookup failed, pInfo is null and the version name is empty, so the
			// title becomes the app name followed by one space.
			CommonHelper.versionName = pInfo!=null? pInfo.versionName:"";
			this.setTitle(title +" "+ CommonHelper.versionName);
			
			foundMACAddresses = new Vector<String>();
			
			deviceDiscAdapter = new DeviceDiscoveryAdapter(getApplicationContext());
			this.setListAdapter(deviceDiscAdapter);
			
			// Listen for devices found during discovery
			getApplicationContext().registerReceiver(mReceiver,new IntentFilter(BluetoothDevice.ACTION_FOUND));
			
			imgRefreshScan = (ImageView) findViewById(R.id.imgRefreshScan);
			
			try {
				Thread.sleep(300);
				// refreshDeviceList never reads its View argument, so null is accepted here.
				refreshDeviceList(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	    @Override
		protected void onResume() {
			 super.onResume();
		}
		
	    @Override
		protected void onPause() {
			super.onPause();
		}
		
		@Override
	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);
	    	
	    	// Adapter positions follow the order in which the receiver added devices since the
	    	// last clear.
	    	BluetoothDevice item = deviceDiscAdapter.getItem(position);
	    	connectToSelected(item);
	    }
	    
	    
	    public void refreshDeviceList(View v){
	    	try {
	    		// Discovery is stopped first, so a refresh during a running scan starts a new
	    		// discovery instead of calling start on one already in progress.
	    		CommonHelper.getBluetoothCommunicator().stopDeviceDiscovery();
	    		
		    	Toast.makeText(ScreenDevicesList.this, "Searching for nearby devices...", Toast.LENGTH_SHORT).show();
		    	deviceDiscAdapter.clear();
		    	// Clearing the seen addresses along with the adapter lets devices from an earlier
		    	// scan appear again; the null check covers calls after onDestroy.
		    	if(foundMACAddresses!=null) foundMACAddresses.clear();
	    		CommonHelper.getBluetoothCommunicator().startDeviceDiscovery();
		    	
	    		rotateRefreshImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

	    private void connectToSelected(BluetoothDevice device){
	    	try {
	    		CommonHelper.connectBTag(device.getAddress(), connectionMode , true , getApplicationContext());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    
	    private void rotateRefreshImage(){
	    	try {
	    		// Pivots of 0.5 relative to self turn the icon about its own centre, one full turn
	    		// every 2000 ms at constant speed, repeating until the animation is cleared.
	    		RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, 
	    				Animation.RELATIVE_TO_SELF, 0.5f);
                
	    		anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(2000);
                anim.setRepeatMode(Animation.INFINITE);
                anim.setRepeatCount(Animation.INFINITE);
                
                imgRefreshScan.startAnimation(anim);
                
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    
		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        try {
		        	String action = intent.getAction();
		    	    if (action!=null && BluetoothDevice.ACTION_FOUND.equals(action)) {
		    	        
		    	    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    	    	
		    	    	// A device is listed only if it reports a non-empty name and its address
		    	    	// is new. Two broadcasts for one address add one row, and a device first
		    	    	// seen without a name is not recorded, so a later broadcast with a name
		    	    	// can still add it.
		    	    	if(device.getName()!=null && !device.getName().equalsIgnoreCase("") 
		    	    			&& foundMACAddresses != null && !foundMACAddresses.contains(device.getAddress())){
		    	    		foundMACAddresses.add(device.getAddress());
		 		    	    deviceDiscAdapter.add(device);
		 		    	    // The spin stops as soon as the first device is listed, not when
		 		    	    // discovery ends.
		 		    	    imgRefreshScan.clearAnimation();
		    	    	}
		    	    }
			    } catch(Exception ex) {
					ex.printStackTrace();
				}
		    }
		};
		

	    @Override
	    protected void onDestroy() {
	    	try {
	    		// The receiver sits on the application context, so it outlives this activity.
	    		// It is removed on every destroy; a configuration change registers a new one.
	    		getApplicationContext().unregisterReceiver(mReceiver);
	    		
	    		imgRefreshScan = null;
	    		// With the list nulled, a late broadcast fails the null check in onReceive and
	    		// adds nothing.
	    		foundMACAddresses = null;
	    	} catch (Exception ex) {
				ex.printStackTrace();
			}
	    	
	    	super.onDestroy();
	    }
}
