/*
 * Activity that shows one sample scan string and sends it for the event chosen in CommonHelper.
 * The scan reaches the sampleScanData field from a new intent extra, from the camera scanner's
 * result, or from an unsubmitted row loaded from the local raw-sample table in onCreate.
 * sendSampleScan checks the event's date window, then starts a ScanSumbitter task. The task calls
 * the mapping web service off the UI thread and updates this activity's views from onPostExecute.
 * On success the task deletes pending rows through clearSamples; on failure it saves the scan as
 * an unsubmitted row so the next onCreate offers it again.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.RawSampleInfo;

import java.net.ConnectException;
import java.net.SocketException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class ScreenSampleScan extends Activity
{

	/**
	 * Extra key that onNewIntent reads the scanned text from.
	 */
	public static final String EXTRA_SAMPLE_SCAN_DATA = "ralmetix.bcardreader.sample_scan_data";
	/**
	 * Request code that onActivityResult matches to handle the camera scanner's reply.
	 */
	public static final int REQUEST_OPEN_CAMERA_SCANNER = 6;

	private TextView txtSampleReadPrompt;
	private Button btnSendSampleScan;
	/**
	 * Scan text that sendSampleScan submits; the most recent of the pending row, the new intent or
	 * the camera result wins.
	 */
	private String sampleScanData;
	private Button btnOk;
	private Button btnClearSample;
	private LinearLayout QRLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sample_read_layout);

		txtSampleReadPrompt = (TextView) findViewById(R.id.txtSampleReadPrompt);
		btnSendSampleScan = (Button) findViewById(R.id.btnSendScan);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnClearSample = (Button) findViewById(R.id.btnClearSamples);
		QRLayout = (LinearLayout) findViewById(R.id.qrLayout);
		
		

		// The camera scan controls are shown only when the enableCamScan preference is true.
		if (PreferenceHelper.getPreferenceBooleanValue(this.getApplicationContext(), "enableCamScan"))
		{
			QRLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			QRLayout.setVisibility(View.GONE);
		}

		try
		{
			// Loads the selected event's rows not yet submitted; only the first row's raw data is
			// used, even if several match.
			List<RawSampleInfo> samples = CommonHelper.getDBManager(getApplicationContext()).getRawSampleDao().queryBuilder().where().eq("EventID", CommonHelper.getSelectedEvent().getEventID()).and().eq("HasBeenSubmitted", false).query();

			if (samples != null && samples.size() > 0)
			{
				txtSampleReadPrompt.setText("There is a pending sample scan submission for the current event. How would you like to proceed?");
				sampleScanData = samples.get(0).getRawData();
				btnClearSample.setVisibility(View.VISIBLE);
				btnSendSampleScan.setVisibility(View.VISIBLE);
				btnOk.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		// Stored before display so a later send uses exactly this text; a missing extra gives null
		// and the "No data found" branch.
		sampleScanData = intent.getStringExtra(EXTRA_SAMPLE_SCAN_DATA);

		setScreenAfterScan(sampleScanData);

		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{

			case REQUEST_OPEN_CAMERA_SCANNER:
			{
				// A cancelled or failed scanner return leaves the screen as it was.
				if (resultCode == Activity.RESULT_OK)
				{

					try
					{
						sampleScanData = data.getStringExtra("SCAN_RESULT");
						setScreenAfterScan(sampleScanData);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				break;
			}

		}
	}
	
	private void setScreenAfterScan(String scanResult)
	{
		try
		{
			// Null and empty text both show the rescan message and hide the send button, so
			// nothing blank can be sent.
			if (scanResult != null && !scanResult.equalsIgnoreCase(""))
			{
				txtSampleReadPrompt.setText(scanResult);
				btnOk.setVisibility(View.GONE);
				btnSendSampleScan.setVisibility(View.VISIBLE);
			}
			else
			{
				txtSampleReadPrompt.setText("No data found. Please scan again.");
				btnOk.setVisibility(View.GONE);
				btnSendSampleScan.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void sendSampleScan(View view)
	{
		try
		{

			Date start = CommonHelper.getSelectedEvent().getStartDate();
			Date end = CommonHelper.getSelectedEvent().getEndDate();
			Date today = new Date();

			// Submissions are only accepted from two days before the event until two days after it
			if (start != null && end != null && (today.before(DateUtils.addDays(start, -2)) || today.after(DateUtils.addDays(end, 2))))
			{
				// The allowOnlineSubmission preference lets sending go ahead outside the window.
				if (!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission"))
				{
					Toast.makeText(getApplicationContext(), "Submissions not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
					return;
				}
			}

			// A new task is made for each send because an AsyncTask instance can execute only
			// once.
			ScanSumbitter sub = new ScanSumbitter(ScreenSampleScan.this);
			sub.execute(sampleScanData);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void clearSamples(View view)
	{
		try
		{
			// Deletes every unsubmitted row for the event, not only the one shown.
			List<RawSampleInfo> samples = CommonHelper.getDBManager(getApplicationContext()).getRawSampleDao().queryBuilder().where().eq("EventID", CommonHelper.getSelectedEvent().getEventID()).and().eq("HasBeenSubmitted", false).query();
			if (samples != null && samples.size() > 0)
			{
				CommonHelper.getDBManager(getApplicationContext()).getRawSampleDao().delete(samples);
			}

			// onPostExecute passes null to delete the rows without resetting the prompt, so its
			// success message is kept.
			if (view != null)
			{
				txtSampleReadPrompt.setText(getString(R.string.SAMPLE_SCAN_PROMPT));
				btnClearSample.setVisibility(View.INVISIBLE);
				btnSendSampleScan.setVisibility(View.GONE);
				btnOk.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void openCameraScan(View view)
	{
		try
		{
			Intent intent;

			intent = new Intent("ralmetix.scanner.android.SCAN");

			startActivityForResult(intent, REQUEST_OPEN_CAMERA_SCANNER);

		}
		catch (Exception e)
		{
			e.printStackTrace();

		}

	}

	/**
	 * Task result is the service's Boolean, or the exception caught during the call.
	 */
	private class ScanSumbitter extends AsyncTask<String, Void, Object>
	{
		private ProgressDialog pdg;
		private String scanData;

		public ScanSumbitter(Context context)
		{
			pdg = new ProgressDialog(context);
			pdg.setIndeterminate(true);
			// Not cancellable, so the user can't interact until onPostExecute dismisses it.
			pdg.setCancelable(false);
			pdg.setMessage("Submitting sample scan...");
			pdg.setTitle("Please wait");
		}

		@Override
		protected void onPreExecute()
		{

			pdg.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(String... params)
		{
			Object res = false;
			// Kept so onPostExecute can store the raw, unencoded text if sending fails.
			scanData = params[0];

			try
			{
				// UTF-8 bytes become URL-safe Base64 on one line; for example "ab" becomes "YWI=".
				String encoded = Base64.encodeToString(params[0].getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
				String deviceId = "";

				res = CommonHelper.getMappingWebService().registerSampleScan(CommonHelper.getSelectedEvent().getEventID(), deviceId, encoded);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Returning the exception lets onPostExecute tell network errors from other
				// failures.
				res = e;
			}

			return res;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				// Dismissed in its own try so a dismissal error can't skip the result handling
				// below.
				pdg.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// Only Boolean true counts as success; false, or any non-network exception, goes
				// to the last branch.
				if ((result instanceof Boolean) && ((Boolean) result).booleanValue())
				{
					clearSamples(null);

					txtSampleReadPrompt.setText("The sample scan has been sent for processing. Please contact Lead Retrieval for information regarding the required configuration.");
					btnOk.setVisibility(View.VISIBLE);
					btnSendSampleScan.setVisibility(View.GONE);
				}
				else if ((result instanceof ConnectException) || (result instanceof SocketException))
				{
					// Saved as unsubmitted so the scan is offered again when the screen is next
					// created.
					CommonHelper.getDBManager(getApplicationContext()).getRawSampleDao().createOrUpdate(new RawSampleInfo(CommonHelper.getSelectedEvent().getEventID(), scanData, new Date(), false));

					txtSampleReadPrompt.setText("Network unavailable. Please check your data connection and try again.");
					btnOk.setVisibility(View.GONE);
					btnSendSampleScan.setVisibility(View.VISIBLE);
				}
				else
				{
					// Same save as the network branch; only the message differs.
					CommonHelper.getDBManager(getApplicationContext()).getRawSampleDao().createOrUpdate(new RawSampleInfo(CommonHelper.getSelectedEvent().getEventID(), scanData, new Date(), false));

					txtSampleReadPrompt.setText("Unable to submit your sample scan. Please try again. If the problem persists, contact Lead Retrieval.");
					btnOk.setVisibility(View.GONE);
					btnSendSampleScan.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	public void close(View view)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			txtSampleReadPrompt = null;
			sampleScanData = null;
			btnSendSampleScan = null;
			btnOk = null;
			btnClearSample = null;
			
			QRLayout.removeAllViews();
			QRLayout = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Resets the shared flag in CommonHelper when this screen is destroyed.
		CommonHelper.setSampleScanReading(false);
		System.gc();

		super.onDestroy();
	}

}
