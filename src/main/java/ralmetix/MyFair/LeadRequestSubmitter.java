/*
 * Background task that waits three seconds, serializes its first argument to JSON with GsonUtils,
 * and adds it to CommonHelper's queue manager under the request type that matches its class.
 */
package ralmetix.MyFair;

import android.os.AsyncTask;

import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.model.ExperientDetailsInfo;
import ralmetix.MyFair.model.FiraDetailsInfo;
import ralmetix.MyFair.webservice.GsonUtils;

import java.util.Date;

public class LeadRequestSubmitter extends AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
        QueueItem item = null;

        try {
            Thread.sleep(3000);

            if ((params != null) && (params.length > 0)) {

                // Only ExperientDetailsInfo and FiraDetailsInfo are queued. Any other argument
                // type, or no arguments at all, leaves item null and adds nothing.
                if (params[0] instanceof ExperientDetailsInfo) {
                    item = new QueueItem(CommonHelper.CompanyID, GsonUtils.createGson().toJson(params[0]), 50, new Date(), null, MyFairQueueManager.EXPERIENT_REQUEST_TYPE, false);

                } else if (params[0] instanceof FiraDetailsInfo) {
                    item = new QueueItem(CommonHelper.CompanyID, GsonUtils.createGson().toJson(params[0]), 50, new Date(), null, MyFairQueueManager.FIRA_REQUEST_TYPE, false);
                }

                if (item != null) {
                    CommonHelper.queueManager.addToQueue(item);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The result is null in every case, and exceptions, including an interrupted sleep, are
        // only printed.
        return null;
    }

}
