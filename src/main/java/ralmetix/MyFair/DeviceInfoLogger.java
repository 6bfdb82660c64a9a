/*
 * Runs a reporting loop on its own thread. Each pass waits two seconds and sends the device status
 * when the sendDeviceInfo preference is on. It then uploads unsent traffic records, deletes them
 * locally once the upload reports success, and sleeps for the interval. Another thread ends the
 * loop with setStop(true), which is checked at the start of each pass, and can change the
 * interval; both values are read and written under the object's lock. Failures inside the two
 * submissions are printed and the loop goes on, while any other exception, including an
 * interrupted sleep, ends it.
 */
package ralmetix.MyFair;

import android.content.Context;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.webservices.TrafficRecord;

import java.util.List;

public class DeviceInfoLogger implements Runnable {

    private Context context;
    private long interval;
    private boolean stop;

    public DeviceInfoLogger(Context context, long interval) {
        this.context = context;
        this.interval = interval;
        this.stop = false;
    }

    public synchronized long getInterval() {
        return interval;
    }

    public synchronized void setInterval(long interval) {
        this.interval = interval;
    }

    public synchronized boolean isStop() {
        return stop;
    }

    public synchronized void setStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    public void run() {
        try {
            while (!isStop()) {
                Thread.sleep(2000L);

                if (PreferenceHelper.getPreferenceBooleanValue(context, "sendDeviceInfo")) {
                    try {
                        CommonHelper.getCacheManager().submitDeviceStatus(CommonHelper.getSelectedEvent().getActivationCode().getCompanyID(), CommonHelper.getPhoneInfoCollector().getLocalDeviceStatus(), CommonHelper.getSelectedEvent().getActivationCode().getOrderDetailID());
                    } catch (Exception c) {
                        c.printStackTrace();
                    }
                }

                boolean removeTraffic = false;
                List<TrafficRecord> trafficRecords = CommonHelper.getDBManager(context).getUnsentTrafficInfo();
                if (trafficRecords != null)
                for (TrafficRecord trafficRecord : trafficRecords) {
                    trafficRecord.setCallDate(trafficRecord.getCreateDate());
                }

                if ((trafficRecords != null) && (trafficRecords.size() > 0)) {
                    try {
                        removeTraffic = CommonHelper.getCacheManager().submitTrafficLog(CommonHelper.getSelectedEvent().getActivationCode().getCompanyID(), CommonHelper.versionName, trafficRecords.toArray(new TrafficRecord[]{}), CommonHelper.getSelectedEvent().getActivationCode().getOrderDetailID());
                    } catch (Exception c) {
                        c.printStackTrace();
                    }

                    // Records are deleted only when submitTrafficLog returns true, so a failed
                    // upload leaves them for the next pass.
                    if (removeTraffic)
                        CommonHelper.getDBManager(context).getTrafficRecordDao().delete(trafficRecords);
                }

                // The interval is read again on each pass, so a new value applies from the next
                // sleep.
                Thread.sleep(getInterval());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
