/*
 * Reads the device's radio and connectivity state on demand and, once started, pushes battery and
 * GSM signal updates to a subclass. The constructor fetches the system services and adapters once
 * and keeps them in final fields. The query methods read them through the synchronized getters and
 * fall back to an empty string, null, false or zero when a service is missing or a call throws.
 * startListening registers the inner BatteryReceiver and PhoneStateListener, which store each new
 * value under their own lock and then call the abstract batteryLevelChanged or
 * signalStrengthChanged. stopListening undoes both registrations and drops the Context.
 */
package ralmetix.AndroidHelper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Wrapper class which monitors physical state of the device
 */
@SuppressLint("NewApi")
public abstract class PhoneInfoCollector {

    /**
     * Any of these service references can be null when the platform does not provide that service,
     * so the queries check for null or catch the failure before use.
     */
    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;
    private final LocationManager locationManager;
    private final WifiManager wifiManager;
    /**
     * Null when the device has no Bluetooth, since getDefaultAdapter returns null in that case.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final BatteryReceiver batteryReceiver;
    private final PhoneStateListener phoneStateListener;
    /**
     * Null below API level 10 or when NfcAdapter.getDefaultAdapter finds no NFC hardware.
     */
    private final NfcAdapter nfcAdapter;
    /**
     * Not final because stopListening clears it; it is needed to register and unregister the
     * battery receiver.
     */
    private Context context;
    /**
     * Guards startListening and stopListening so registration happens at most once per start and
     * unregistering happens only after a start.
     */
    private boolean started = false;

    /**
     * Only looks up services and builds the receiver and listener; nothing is registered with the
     * system until startListening is called.
     */
    public PhoneInfoCollector(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        batteryReceiver = new BatteryReceiver();
        phoneStateListener = new PhoneStateListener();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /*
        * NFC available starting from API level10 - 2.3.3
        * */
        if (Build.VERSION.SDK_INT >= 10)
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        else
            nfcAdapter = null;
    }

    /**
     * @return Connected cell id value
     */
    public final String getCellId() {
        // The empty string is returned when there is no telephony manager or the lookup throws.
        String result = "";
        if (getTelephonyManager() != null) {
            try {
                // The cast throws when the current cell location is not GSM, and a null location
                // makes getCid throw; both are caught below and leave the result empty.
                GsmCellLocation location = (GsmCellLocation) getTelephonyManager().getCellLocation();
                result = String.valueOf(location.getCid());
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * @return Connected Location area code value
     */
    public final String getLac() {
        String result = "";
        if (getTelephonyManager() != null) {
            try {
                // Same lookup and same empty-string fallbacks as getCellId, but reads the location
                // area code.
                GsmCellLocation location = (GsmCellLocation) getTelephonyManager().getCellLocation();
                result = String.valueOf(location.getLac());
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * @return Mobile network type and subtype e.g: MOBILE|GPRS
     */
    public final synchronized String getCurrentNetworkMode() {
        NetworkInfo info = null;
        String type = "";
        // Network type 0 is ConnectivityManager.TYPE_MOBILE, so this describes the mobile radio
        // whether or not it is the active connection, giving values like "MOBILE|UMTS".
        if (getConnectivityManager() != null)
            info = getConnectivityManager().getNetworkInfo(0);
        if (info != null)
            type = info.getTypeName() + "|" + info.getSubtypeName();
        return type;
    }

    /**
     * @return Mobile network subtype e.g:EDGE
     */
    public final synchronized String getCurrentNetworkSubtype() {
        NetworkInfo info = null;
        String type = "";
        // Same mobile-type lookup as getCurrentNetworkMode, but only the subtype name is returned,
        // or "" when no info is available.
        if (getConnectivityManager() != null)
            info = getConnectivityManager().getNetworkInfo(0);
        if (info != null)
            type = info.getSubtypeName();
        return type;
    }

    /**
     * @return Connected network type e.g: WIFI/MOBILE
     */
    public final synchronized String getCurrentConnectionType() {
        // Unlike the other string getters, this returns null rather than "" when there is no
        // active network or the lookup fails.
        String result = null;
        try {
            // getActiveNetworkInfo describes whichever network currently carries traffic, so the
            // name can be WIFI or MOBILE; a null connectivity manager throws here and is caught
            // below.
            NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
            if (info != null)
                result = info.getTypeName();

        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * @return Bitwise value containing information about gps,wifi,bluetooth,nfc
     */
    public final synchronized int getEnabledFeatures() {
        // Each enabled feature ORs in its own bit. For example, Wi-Fi and GPS on with NFC and
        // Bluetooth off gives 4 | 8 = 12, and nothing enabled gives 0.
        int code = 0;
        if (isNfcEnabled())
            code |= BatteryDrainers.NFC.getValue();
        if (isBluetoothEnabled())
            code |= BatteryDrainers.Bluetooth.getValue();
        if (isWifiEnabled())
            code |= BatteryDrainers.Wifi.getValue();
        if (isGpsEnabled())
            code |= BatteryDrainers.GPS.getValue();
        return code;
    }

    /**
     * @return Whether this device has NFC enabled or not
     */
    public synchronized boolean isNfcEnabled() {
        boolean result = false;
        try {
            // Repeats the API-level check, so on older devices the adapter is never touched; any
            // exception from isEnabled leaves the result false.
            if (Build.VERSION.SDK_INT >= 10) {
                NfcAdapter adapter = getNfcAdapter();
                if (adapter != null)
                    result = adapter.isEnabled();
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * @return Whether this device has Wifi enabled or not
     */
    public synchronized boolean isWifiEnabled() {
        boolean result = false;
        if (getWifiManager() != null)
            result = getWifiManager().isWifiEnabled();
        return result;
    }

    /**
     * @return Whether this device has GPS enabled or not
     */
    public synchronized boolean isGpsEnabled() {
        boolean result = false;
        // Only the satellite GPS provider is checked; network-based location being on does not
        // count.
        if (getLocationManager() != null)
            result = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        return result;
    }

    /**
     * @return Whether this device has Bluetooth enabled or not
     */
    public synchronized boolean isBluetoothEnabled() {
        boolean result = false;
        if (getBluetoothAdapter() != null)
            result = getBluetoothAdapter().isEnabled();
        return result;
    }

    /**
     * All synchronized methods lock on this collector, so start and stop cannot interleave with
     * each other or with the queries.
     */
    public synchronized void startListening() {
        if (!started) {
            if (batteryReceiver != null) {
                try {
                    // A failed registration is swallowed, and the receiver then never fires.
                    context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } catch (Exception e) {
                }
            }

            if (telephonyManager != null) {
                try {
                    // Only signal strength changes are subscribed; the listener's other callbacks
                    // are not requested.
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                } catch (Exception e) {
                }

            }

            // Set even if both registrations failed, so a repeated call does nothing.
            started = true;
        }
    }

    public synchronized boolean isActive() {
        return started;
    }

    /**
     * Cleanup runs only when started, but the Context and the flag are cleared in every case.
     */
    public synchronized void stopListening() {
        if (started) {
            if (batteryReceiver != null) {
                try {
                    context.unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                }

            }

            if (phoneStateListener != null) {
                try {
                    // LISTEN_NONE removes all of this listener's subscriptions with the telephony
                    // manager.
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                }
            }
        }
        context = null;
        started = false;

    }

    /**
     * Returns null once stopListening has run.
     */
    public final synchronized Context getContext() {
        return context;
    }

    public final synchronized BatteryReceiver getBatteryReceiver() {
        return batteryReceiver;
    }

    public final synchronized PhoneStateListener getPhoneStateListener() {
        return phoneStateListener;
    }

    public final synchronized TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    public final synchronized BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public final synchronized LocationManager getLocationManager() {
        return locationManager;
    }

    public final synchronized ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public final synchronized WifiManager getWifiManager() {
        return wifiManager;
    }

    public final synchronized NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    /**
     * Called from BatteryReceiver after the new level is stored, so
     * getBatteryReceiver().getBatteryLevel() already returns it inside the callback.
     */
    protected abstract void batteryLevelChanged(int level);

    /**
     * Called only for GSM readings, with the raw getGsmSignalStrength value, after the listener
     * has stored it.
     */
    protected abstract void signalStrengthChanged(int signalStrength);

    /**
     * An enumeration of battery drainers, as bit flags
     */
    public enum BatteryDrainers {
        /**
         * Each value is a distinct power of two, so the flags can be combined with OR and tested
         * with AND without overlap.
         */
        NFC(1),
        Bluetooth(2),
        Wifi(4),
        GPS(8);
        private int value;

        BatteryDrainers(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Listens for broadcasted messages on battery info
     */
    public final class BatteryReceiver extends BroadcastReceiver {

        /**
         * Holds -1 until the first battery broadcast arrives.
         */
        private Integer level;

        public BatteryReceiver() {
            level = -1;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes on the raw "level" extra of the broadcast, not a percentage computed here, or
            // -1 when the extra is missing.
            setBatteryLevel(intent.getIntExtra("level", -1));
        }

        public void setBatteryLevel(int batteryLevel) {
            // The lock covers only the store; the abstract callback runs outside it, so a slow
            // callback does not block getBatteryLevel.
            synchronized (this) {
                this.level = batteryLevel;
            }
            batteryLevelChanged(batteryLevel);
        }

        /**
         * @return current battery level
         */
        public int getBatteryLevel() {
            synchronized (this) {
                return this.level;
            }
        }

    }

    public final class PhoneStateListener extends android.telephony.PhoneStateListener {
        /**
         * Holds -1 until the first GSM reading; non-GSM readings leave it unchanged.
         */
        private Integer signalStrength;

        public PhoneStateListener() {
            this.signalStrength = -1;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Readings that are not GSM are dropped entirely: they are neither stored nor passed
            // to signalStrengthChanged.
            if (signalStrength.isGsm()) {
                setSignalStrength(signalStrength.getGsmSignalStrength());
                signalStrengthChanged(signalStrength.getGsmSignalStrength());


            }
        }

        private void setSignalStrength(int signalStrength) {

            synchronized (this) {
                this.signalStrength = signalStrength;
            }
        }

        /**
         * @return current signal strength
         */
        public int getSignalStrength() {
            // Locks on the listener itself, not the outer collector, matching setSignalStrength.
            synchronized (this) {
                return this.signalStrength;
            }

        }
    }
}
