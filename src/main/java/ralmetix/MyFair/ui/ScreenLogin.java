/*
 * Fragment that activates the device with an activation code, typed in or filled in from a
 * barcode, plus an optional device code. ActivationWorker sends device details and the codes
 * through the cache manager, stores the result and either its activated events or one event built
 * from its subscription, and returns an ActivationResult, an error String, false for an unknown
 * device, or null. onPostExecute branches on that type: it shows a toast, reveals the device-code
 * field, or starts the queue threads, selects an event through the parent listener and fetches
 * questionnaires. The host activity must be a ScreenMainActivity; it serves both as
 * activityListener and as the place where this fragment registers for barcode and tag reads.
 * Progress uses dialog id 200 on the host activity.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.ContentRetriever;
import ralmetix.MyFair.IFragmentListener;
import ralmetix.MyFair.IParentActivityListener;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.ActivationData;
import ralmetix.MyFair.model.ActivationResult;
import ralmetix.MyFair.model.DeviceData;
import ralmetix.MyFair.model.EventActivationInfo;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.TagInfo;
import ralmetix.MyFair.webservice.MyFairCacheManager;
import ralmetix.MyFair.webservice.OperationErrorCode;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class ScreenLogin extends Fragment implements IFragmentListener, View.OnClickListener, TextView.OnEditorActionListener {

	public static final int REQUEST_SHOW_BCARD_INFO = 33;
	public static final int CHECK_NOTIFICATIONS_NOTIFICATION_ID = 10;

	private EditText editActivationCode;
	private EditText editDeviceCode;
	private Button btnRequestActivation;
	/**
	 * Set in onAttach from the host activity; receives the device-name, event-selection and
	 * multiple-events callbacks.
	 */
	private IParentActivityListener activityListener;
	private LinearLayout deviceCodeLayout;
	private View root;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout
		root = inflater.inflate(R.layout.formlogin,container,false);

		// Both edit boxes send IME actions to onEditorAction, so pressing send in either starts
		// activation.
		editActivationCode = (EditText)root.findViewById(R.id.editActivationCode);
		editActivationCode.setOnEditorActionListener(this);

		btnRequestActivation = (Button)root.findViewById(R.id.btnRequestActivation);
		btnRequestActivation.setOnClickListener(this);
		editDeviceCode = (EditText)root.findViewById(R.id.editDeviceCode);
		editDeviceCode.setOnEditorActionListener(this);

		// Hidden until the server answers with UNKNOWN_DEVICE, when onPostExecute reveals it.
		deviceCodeLayout = (LinearLayout)root.findViewById(R.id.deviceCodeLayout);

		return root;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		super.onViewCreated(view, savedInstanceState);
		// Registers with the host so barcode and tag reads reach onBarcodeRead and onTagRead; a
		// host of another type only logs the cast failure.
		try {
			((ScreenMainActivity)getActivity()).setFragmentListener(this); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// If the host is not a ScreenMainActivity the cast fails and activityListener stays null.
		try
		{
			//Save the listener exposed by the parent activity
			activityListener = (ScreenMainActivity) getActivity();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		super.onAttach(activity);
	}

	/**
	 * Tag reads are ignored on this screen.
	 */
	@Override
	public void onTagRead(String UID,NFCHelper.BCardHelper.ReadResult readResult,TagInfo tagInfo,int bCardTagVersion, Person person,boolean BLiveTag) { 

	}

	private void PerformActivation() {
		// A whitespace-only code counts as empty and shows a warning instead of starting the task.
		if (editActivationCode.getText().toString().trim().equalsIgnoreCase(""))
			Toast.makeText(getActivity(), getString(R.string.SCREEN_LOGIN_EMPTY_FIELD_WARNING), Toast.LENGTH_LONG).show();
		else {
			ActivationWorker activateTask = new ActivationWorker();
			activateTask.execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnRequestActivation)
			PerformActivation();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only IME_ACTION_SEND is consumed; other actions return false and keep their default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			PerformActivation();
			handled = true;
		}
		return handled;
	}

	private class ActivationWorker extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			// Shown on the host activity and removed first thing in onPostExecute.
			getActivity().showDialog(200);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			String ActivatioCode = editActivationCode.getText().toString().trim();
			ActivationData activationData = new ActivationData();
			try
			{
				DeviceData deviceData = new DeviceData();
				deviceData.setBrand(Build.BRAND);
				deviceData.setManufacturer(Build.MANUFACTURER);
				deviceData.setModel(Build.MODEL);
				deviceData.setMobileOS("Android");
				deviceData.setVersionSDK(Build.VERSION.SDK);
				deviceData.setVersionRelease(Build.VERSION.RELEASE);

				// The operationMode preference must parse as an int; a missing or non-numeric
				// value throws, which ends in the general login error message.
				activationData.setClientDeviceMode(Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getActivity().getApplicationContext(), "operationMode")));
				activationData.setActivationCode(ActivatioCode);
				activationData.setDeviceCode(editDeviceCode.getText().toString().trim());
				activationData.setDeviceData(deviceData);

				//Retrieve the attributes of the activated events
				ActivationResult temp = CommonHelper.getCacheManager().requestActivation(activationData,CommonHelper.versionName);
				// A null result skips all storing and is returned as null, which onPostExecute
				// reports as an unknown error.
				if (temp != null)
				{
					// The activation record is stored before any event that references it.
					CommonHelper.getDBManager(getActivity().getApplicationContext()).getActivationInfoDao().createOrUpdate(temp);
					//Update the local event/subscriptions contents
					if (temp.getSubscription() == null)
					{
						if (temp.getEventActivations() != null && temp.getEventActivations().length > 0)
						{
							// The per-event path clears any current subscription, then marks each
							// returned event activated, copies its key, features and codes onto
							// it, and stores it.
							CommonHelper.currentSubscription = null;
							for (EventActivationInfo eventActivation : temp.getEventActivations())
							{
								eventActivation.getEvent().setIsActivated(true);
								eventActivation.getEvent().setActivationCode(temp);
								eventActivation.getEvent().setDecryptionKey(eventActivation.getDecryptionKey());
								eventActivation.getEvent().setActiveFeatures(eventActivation.getActiveFeatures());
								eventActivation.getEvent().setExperientActivationCode(eventActivation.getExperientActivationCode());
								CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().createOrUpdate(eventActivation.getEvent());
							}
						}
					}
					else
					{
						if (temp.getSubscription() == null)
							throw new Exception();
						else
						{
							//We have subscription already
							//We will create the "bucket" event for it
							EventInfo bucketEvent = new EventInfo();
							// The event made for a subscription gets fixed ID, code and name
							// values; its dates, decryption key and features come from the
							// subscription.
							bucketEvent.setEventID("0");
							bucketEvent.setEventCode("UKN_EV");
							bucketEvent.setEventName("UNKNOWN_EVENT");
						    bucketEvent.setStartDate(temp.getSubscription().getStartDate());
						    bucketEvent.setEndDate(temp.getSubscription().getEndDate());
						    bucketEvent.setActivationCode(temp);
						    bucketEvent.setDecryptionKey(temp.getSubscription().getDecryptionKey());
						    bucketEvent.setActiveFeatures(temp.getSubscription().getActiveFeatures());
						    bucketEvent.setIsActivated(true);
						    temp.getSubscription().setActive(true);
						    bucketEvent.setSubscription(temp.getSubscription());
						    //Temporarly pointing to the current subscription
						    CommonHelper.currentSubscription = temp.getSubscription();
							// The subscription row is written before the event that points to it.
							CommonHelper.getDBManager(getActivity().getApplicationContext()).getSubscriptionInfoDao().createOrUpdate(temp.getSubscription());

						    CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().createOrUpdate(bucketEvent);
						}
					}

				}

				return temp;
			}
			catch(MyFairCacheManager.ActivationFailedException afex)
			{
				// Server error codes map to string resources; UNKNOWN_DEVICE instead returns
				// Boolean false, so no message is shown and onPostExecute reveals the device-code
				// field.
				String errorResource="";
				switch (afex.getErrorCode())
				{
					case OperationErrorCode.INTERNAL_SERVER_ERROR:
						errorResource=getString(R.string.OPERR_INTERNAL_SERVER_ERROR);

					break;
					case OperationErrorCode.ITEM_NOT_FOUND:
						errorResource=getString(R.string.OPERR_ITEM_NOT_FOUND);

					break;
					case OperationErrorCode.ACCESS_DENIED:
						errorResource=getString(R.string.OPERR_ACCESS_DENIED);

					break;
					//We received "returned false" from the server. Basically, the user has to specify a device code for the event
					case OperationErrorCode.UNKNOWN_DEVICE:
						//Don't do anything
						return false;
						//No need to display an error message
					case OperationErrorCode.INVALID_USER_CREDENTIALS:
						errorResource=getString(R.string.OPERR_INVALID_USER_CREDENTIALS);
						break;
					case OperationErrorCode.INVALID_COMPANY_NAME:
						errorResource=getString(R.string.OPERR_INVALID_COMPANY_NAME);
						break;
					case OperationErrorCode.INVALID_DEVICE_SERIAL:
						errorResource=getString(R.string.OPERR_INVALID_DEVICE_SERIAL);
						break;
					case OperationErrorCode.INCOMPATIBLE_VERSION:
						errorResource = getString(R.string.OPERR_INCOMPATIBLE_APPLICATION_VERSION);
						break;
					default:
						errorResource=getString(R.string.OPERATION_SERVICE_FAILURE);
					break;
				}
				return errorResource;
			}
			catch(SocketTimeoutException ste)
			{
				return getString(R.string.OPERATION_TIME_OUT);
			}
			catch(ConnectException cex)
			{
				// ConnectException is a subclass of SocketException, so this clause must come
				// before the SocketException one; both give the same message.
				cex.printStackTrace();
				return getString(R.string.CONNECTION_ERROR_LOGIN);
			}
			catch(SocketException socex)
			{
				socex.printStackTrace();
				return getString(R.string.CONNECTION_ERROR_LOGIN);
			}
			catch(HttpResponseException hex)
			{
				//If it's internal server error, customize the message returned
				if (hex.getStatusCode() == 500)
					return getString(R.string.OPERR_INTERNAL_SERVER_ERROR);
				else
					return hex.getMessage();
			}
			catch(NullPointerException nex)
			{
				// A NullPointerException anywhere in the request or storing becomes the service
				// failure message.
				return getString(R.string.OPERATION_SERVICE_FAILURE);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// Reached only after the generic catch, so any other failure gives the general login
			// error.
			return getString(R.string.GENERAL_LOGIN_ERROR);
		}
		@Override
		protected void onPostExecute(Object result) {
			getActivity().removeDialog(200);

			// null means the server returned no activation result.
			if (result == null)
			{
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.LOGIN_UNKNOWN_ERROR), Toast.LENGTH_LONG).show();
			}
			else
			{
				if (result instanceof String)
				{
					Toast.makeText(getActivity().getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
				}
				else
				{
					// A missing or blank device name asks the parent to prompt for one before the
					// rest of the setup.
					if (result instanceof ActivationResult)
					{
						//When we got here - the activation was successfull. Well let the parent do the rest work
						//Prompt the user to update the device name if not set already
						if (((ActivationResult)result).getDeviceName() == null || (((ActivationResult)result).getDeviceName() != null && ((ActivationResult)result).getDeviceName().trim().equalsIgnoreCase("")))
							activityListener.onDeviceNameRequired();

						// Queue threads start before event selection; startQueueMechanism creates
						// each one only once.
						startQueueMechanism(getActivity().getApplicationContext());
						handleEventSelection((ActivationResult)result);

						//Once we've activated, get the questionnaire
						QuestionnaireFetcher questionnaireFetcher = new QuestionnaireFetcher();
						//Check on which events to proceed
						questionnaireFetcher.execute((ActivationResult)result);

						// The fields are cleared only on success, so a failed code stays visible
						// for correction.
						editActivationCode.setText("");
						editDeviceCode.setText("");
						//Close the keyboard
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");
						imm.hideSoftInputFromWindow(editActivationCode.getWindowToken(), 0);
					}
					else
					{
						// The only other value the worker returns is Boolean false, so this cast
						// holds for every remaining case.
						if ((Boolean)result == false)
						{
							//If the result was "false" - the app couldn't add this device to the list of the others. We need to reveal the device code edit box
							//And let the user specify it himself
							deviceCodeLayout.setVisibility(View.VISIBLE);
							editDeviceCode.requestFocus();
							Toast.makeText(getActivity().getApplicationContext(), "Unknown device. Device code required for activation.", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the stored events whose ActivationCode column matches the result's activation code,
	 * picks one according to operationMode, and applies the first event's features.
	 */
	private void handleEventSelection(ActivationResult activationInfo)
	{
		try
		{
			List<EventInfo> activatedEvents = CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().queryForEq("ActivationCode", activationInfo.getActivationCode());
			if (activatedEvents != null && activatedEvents.size() > 0)
			{
				//Check the operation mode
				switch(Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getActivity().getApplicationContext(), "operationMode")))
				{
					// Mode 0 selects the first stored event and starts a ContentRetriever, however
					// many events there are.
					case 0:
						//We can have multiple events, but you can select only one at a time
						this.activityListener.onEventSelected(activatedEvents.get(0));
						//And then proceed with getting the required questionnaire(s)
						ContentRetriever dataLoader = new ContentRetriever(null, false);
						dataLoader.execute();
						break;
					case 1:
						//Lead retrieval will have always one event at a time
						if (activatedEvents.size() == 1)
						{
							this.activityListener.onEventSelected(activatedEvents.get(0));
							//And then proceed with getting the required questionnaire
							ContentRetriever loader = new ContentRetriever(null, false);
							loader.execute();
						}
						else
						{
							if (activatedEvents.size() > 1)
							{
								this.activityListener.onMultipleActivatedEvents();
							}
						}
						break;
					default:
						break;
				}
				//Prepare the features which can be used from the last event
				CommonHelper.setActivationFeatures(getActivity().getApplicationContext(), activatedEvents.get(0).getActiveFeatures(), true);
				CommonHelper.toggleOperationSettings(getActivity().getApplicationContext(), true);

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Always returns true; because the try surrounds the loop, the first failing questionnaire
	 * request stops the remaining ones and is only printed.
	 */
	private class QuestionnaireFetcher extends AsyncTask<ActivationResult,Void,Boolean>
	{
		@Override
		protected Boolean doInBackground(ActivationResult... params) {
			try
			{
				//Check on which events to proceed
				if (params[0] != null && params[0].getEventActivations() != null && params[0].getEventActivations().length > 0)
				{
					for(EventActivationInfo info : params[0].getEventActivations())
						CommonHelper.getCacheManager().getQuestionnaire(params[0].getCompanyID(), params[0].getActivationCode(),info.getEvent().getEventID(),null,false);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return true;
		}
	}

	@Override
	public void onBarcodeRead(String rawData) {
		try
		{
			// A null or empty scan is ignored; otherwise the trimmed text replaces the code and
			// activation starts at once, without going through PerformActivation.
			if (rawData != null && !rawData.equalsIgnoreCase(""))
			{
				//Replace the contents of the activation code edit box, and request activation automatically
				editActivationCode.setText(rawData.trim());
				ActivationWorker activateTask = new ActivationWorker();
				activateTask.execute();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Static so it can run without a fragment instance; the monitor and the manager live in
	 * CommonHelper static fields and are each created and started on a named thread only while
	 * their field is null.
	 */
	public static void startQueueMechanism(Context context)
	{
		//Start the queue mechanism and the upload monitor
		if (CommonHelper.queueMonitor == null)
		{
			//If you can't find any stored progress data in the queue - sleep the monitoring interval
			CommonHelper.queueMonitor =  new MyFairQueueMonitor("lock", 5000);
			Thread t = new Thread(CommonHelper.queueMonitor);
			t.setName("QueueMonitor");
			t.start();
		}

		if (CommonHelper.queueManager == null)
		{
			// Constructed with the same "lock" string as the monitor and with the database manager
			// for this context.
			CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(context), "lock", context);
			Thread t2 = new Thread(CommonHelper.queueManager);
			t2.setName("QueueManager");
			t2.start();
		}
	}
}
