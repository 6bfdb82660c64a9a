/*
 * Fetches available content through CommonHelper.getAvailableContent on a background thread. When
 * built with update true, it broadcasts ACTION_CONTENT_UPDATED after a successful fetch.
 */
package ralmetix.MyFair;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class ContentRetriever extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private boolean update = false;

    public ContentRetriever(Context context, boolean update) {
        this.context = context;
        this.update = update;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean updated = false;

        try {
            CommonHelper.getAvailableContent();
            // Set only when the fetch throws nothing; any exception is printed and reported as
            // false.
            updated = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updated;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // onPostExecute runs on the UI thread. Without the update flag, a successful fetch
            // sends no broadcast.
            if (result && update) {
                Intent updateIntent = new Intent("ACTION_CONTENT_UPDATED");
                context.sendBroadcast(updateIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onPostExecute(result);
    }
}
