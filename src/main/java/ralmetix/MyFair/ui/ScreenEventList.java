/*
 * Lets the user pick a locally stored event, or type or scan a code that either activates the
 * device or adds an event to an active subscription. onViewCreated opens either the event list or
 * the activation layout. checkAndInitializeScreen loads every stored event except the bucket row
 * with ID "0" and chooses which of the two to show. Clicks, the keyboard send action and barcode
 * reads start ActivationWorker or EventAdditionWorker. These call the cache manager off the UI
 * thread, save what comes back through the DAOs, and then refresh the list or select the bucket
 * event. The static CommonHelper.currentSubscription, being valid and active, decides which
 * buttons appear and which worker runs.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.IFragmentListener;
import ralmetix.MyFair.IParentActivityListener;
import ralmetix.MyFair.R;
import ralmetix.MyFair.adapters.EventInfoAdapter;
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

/**
 * A list fragment that also serves as the click handler for every button, the editor-action
 * handler for the code field and the fragment listener of ScreenMainActivity.
 */
public class ScreenEventList extends ListFragment implements View.OnClickListener, IFragmentListener, TextView.OnEditorActionListener {
	
	/**
	 * Argument key read in onViewCreated. A true value opens the activation layout directly, and a
	 * missing key counts as false.
	 */
	public static final String EXTRA_FOR_ACTIVATION="EXTRA_FOR_ACTIVATION";
	
	/**
	 * Set in onAttach from the host activity. If the cast fails it stays null, and
	 * setSelectedEvent then does nothing at all.
	 */
	private IParentActivityListener activityListener;
	private View root;
	private Button btnActivateEvent;
	private Button btnAddEvent;
	private RelativeLayout returnLayout;
	private Button btnCancel;
	private Button btnRequestActivation;
	private EditText editActivationCode;
	private Button btnRequestAddition;
	private TextView txtActivationPrompt;
	private LinearLayout activationLayout;
	
	private boolean forActivation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with attachToRoot false because the fragment returns the view
		// itself. Every control below must exist in this layout, or its setOnClickListener call
		// throws.
		root=inflater.inflate(R.layout.events_list_layout, container, false);
		
		btnActivateEvent=(Button)root.findViewById(R.id.btnActivateEvent);
		btnActivateEvent.setOnClickListener(this);
		
		activationLayout=(LinearLayout)root.findViewById(R.id.activationLayout);
		
		btnCancel=(Button)root.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		btnRequestActivation=(Button)root.findViewById(R.id.btnRequestActivation);
		btnRequestActivation.setOnClickListener(this);
		
		editActivationCode=(EditText)root.findViewById(R.id.editActivationCode);
		editActivationCode.setOnEditorActionListener(this);
		
		btnAddEvent=(Button)root.findViewById(R.id.btnAddEvent);
		btnAddEvent.setOnClickListener(this);
		
		txtActivationPrompt=(TextView)root.findViewById(R.id.txtActivationPrompt);
		
		btnRequestAddition=(Button)root.findViewById(R.id.btnRequestAddition);
		btnRequestAddition.setOnClickListener(this);
		
		returnLayout=(RelativeLayout)root.findViewById(R.id.returnLayout);
		returnLayout.setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Registers this fragment with the host activity as its IFragmentListener. A host of
		// another type only logs the ClassCastException.
		try{
			((ScreenMainActivity)getActivity()).setFragmentListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		// getArguments() must be non-null here, or this line throws.
		forActivation=getArguments().getBoolean(EXTRA_FOR_ACTIVATION, false);
		
		//Fill up screen for activation
		if(forActivation){
			// hasEvents is false here, so the Cancel button stays hidden because there is no list
			// to cancel back to.
			setScreenForActivation(true, false);
		}else{
			//Check for other events
			checkAndInitializeScreen();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {		
		try{
			activityListener=(ScreenMainActivity)activity;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		super.onAttach(activity);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter is the EventInfoAdapter set in checkAndInitializeScreen, so each item is an
		// EventInfo.
		EventInfo selectedEvent=(EventInfo)this.getListAdapter().getItem(position);
		setSelectedEvent(selectedEvent);
				
		super.onListItemClick(l, v, position, id);
	}
	
	public void checkAndInitializeScreen(){
		try{
			// Leaves out the bucket row with ID "0" so the list holds only real events. A
			// subscription-only device therefore shows an empty result here.
			List<EventInfo> events=CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().queryBuilder()
					.where().ne("EventID", "0").query();
			
			if(events!=null && events.size()>0){
				setListAdapter(new EventInfoAdapter(getActivity().getApplicationContext(), events));
				// Null leaves the Cancel button's visibility as it was.
				setScreenForActivation(false, null);
			}else{
				// With no events there is nothing to pick, so activation mode opens with Cancel
				// hidden.
				setScreenForActivation(true, false);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs after a subscription activation and selects the bucket event "0" that ActivationWorker
	 * has just saved. If that row is missing, nothing is selected and no toast appears.
	 */
	private void handleInitialSubscriptionActivation(){
		try{
			EventInfo bucketEvent=CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().queryForId("0");
			
			if(bucketEvent!=null){
				setSelectedEvent(bucketEvent);
				Toast.makeText(getActivity().getApplicationContext(), "New subscription activated", Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Configures the screen for activation by toggling the visibility of various controls
	 * @param isActivation whether the screen shall be configured for activation mode or not
	 * @param hasEvents whether the cancel button is shown in activation mode; null leaves it unchanged
	 */
	private void setScreenForActivation(boolean isActivation, Boolean hasEvents){
		try{
			if(isActivation){
				//Set controls to be used for activation
				btnActivateEvent.setVisibility(View.GONE);
				btnAddEvent.setVisibility(View.GONE);
				getListView().setVisibility(View.GONE);
				activationLayout.setVisibility(View.VISIBLE);
				// A valid, active subscription means the code typed next is an event code for
				// EventAdditionWorker. Otherwise it is an activation code for ActivationWorker.
				// Exactly one of the two request buttons is shown.
				if(CommonHelper.currentSubscription!=null && CommonHelper.currentSubscription.isValid() && CommonHelper.currentSubscription.isActive()){
					txtActivationPrompt.setText(getString(R.string.EVENT_ADDITION_PROMPT));
					btnRequestAddition.setVisibility(View.VISIBLE);
					btnRequestActivation.setVisibility(View.GONE);
				}else{
					txtActivationPrompt.setText(getString(R.string.EVENT_ACTIVATION_PROMPT));
					btnRequestActivation.setVisibility(View.VISIBLE);
					btnRequestAddition.setVisibility(View.GONE);
				}
				// Callers pass true from the Activate/Add buttons, false when no events exist and
				// null from list mode.
				if(hasEvents!=null){
					if(hasEvents){
						btnCancel.setVisibility(View.VISIBLE);
					}else{
						btnCancel.setVisibility(View.GONE);
					}
				}
			}else{
				// Same subscription test as above. With an active subscription the button offers
				// to add an event, and without one it offers to activate.
				if(CommonHelper.currentSubscription!=null && CommonHelper.currentSubscription.isValid() && CommonHelper.currentSubscription.isActive()){
					btnActivateEvent.setVisibility(View.GONE);
					btnAddEvent.setVisibility(View.VISIBLE);
				}else{
					btnActivateEvent.setVisibility(View.VISIBLE);
					btnAddEvent.setVisibility(View.GONE);
				}
				getListView().setVisibility(View.VISIBLE);
				activationLayout.setVisibility(View.GONE);
				
				//Enable return if a valid subscription exists
				if(CommonHelper.currentSubscription!=null && CommonHelper.currentSubscription.isActive() && CommonHelper.currentSubscription.isValid()){
					returnLayout.setVisibility(View.VISIBLE);
				}else{
					returnLayout.setVisibility(View.GONE);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears the selection flag on every stored event, applies the event's features and operation
	 * settings if it is runnable, then hands the event to the activity. A failure while clearing
	 * is only logged and the rest still runs.
	 */
	private void setSelectedEvent(EventInfo event){
		if(activityListener!=null){
			try {
				//Reset all events
				UpdateBuilder<EventInfo, String> updateBuilder=CommonHelper.getDBManager(getActivity().getApplicationContext())
						.getEventInfoDao().updateBuilder();
				updateBuilder.updateColumnValue("IsSelected", false);
				// The update has no WHERE clause, so it sets IsSelected to false on every row of
				// the event table.
				CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().update(updateBuilder.prepare());
			}catch(Exception e){
				e.printStackTrace();
			}
			//Select passed event
			if(CommonHelper.isEventRunnable(event)){
				CommonHelper.setActivationFeatures(getActivity().getApplicationContext(), event.getActiveFeatures(), true);
				CommonHelper.toggleOperationSettings(getActivity().getApplicationContext(), true);
			}
			activityListener.onEventSelected(event);
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons open the same activation layout with Cancel visible, because a list already
		// exists to return to.
		if(v==btnActivateEvent || v==btnAddEvent){
			setScreenForActivation(true, true);
		}else if(v==btnCancel){
			setScreenForActivation(false, null);
		}else if(v==btnRequestAddition){
			// Blank or whitespace-only input is rejected. The code is passed as typed, while
			// ActivationWorker reads and trims the field itself.
			if(!editActivationCode.getText().toString().trim().equalsIgnoreCase("")){
				EventAdditionWorker adderTask=new EventAdditionWorker();
				adderTask.execute(editActivationCode.getText().toString());
			}else{
				Toast.makeText(getActivity().getApplicationContext(), "No event code entered.", Toast.LENGTH_LONG).show();
			}
		}else if(v==btnRequestActivation){
			if(!editActivationCode.getText().toString().trim().equalsIgnoreCase("")){
				ActivationWorker activationTask=new ActivationWorker();
				// ActivationWorker takes no arguments and reads the code from editActivationCode
				// in doInBackground.
				activationTask.execute();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), "No activation code entered.", Toast.LENGTH_LONG).show();
			}
		}else if(v==returnLayout){
			returnToSubscription();
		}
	}
	
	private void returnToSubscription(){
		try{
			// Only a bucket event whose subscription is present, valid and active is selected. A
			// missing bucket row does nothing.
			EventInfo bucketEvent=CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().queryForId("0");
			
			if(bucketEvent!=null){
				if(bucketEvent.getSubscription()==null || !bucketEvent.getSubscription().isValid() || !bucketEvent.getSubscription().isActive()){
					Toast.makeText(getActivity().getApplicationContext(), "No active subscription found", Toast.LENGTH_LONG).show();
				}else{
					setSelectedEvent(bucketEvent);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onTagRead(String UID, NFCHelper.BCardHelper.ReadResult result, TagInfo tagInfo, int contentType, Person p, boolean isBLiveTag) {
		//NOP		
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bResult=false;
		// Only the IME send action is consumed. Any other action returns false so the system
		// handles it as usual.
		if(actionId==EditorInfo.IME_ACTION_SEND){
			bResult=true;
			if(!editActivationCode.getText().toString().trim().equalsIgnoreCase("")){
				//Add subscription or Add event
				if(CommonHelper.currentSubscription!=null && CommonHelper.currentSubscription.isValid() && CommonHelper.currentSubscription.isActive()){
					EventAdditionWorker adderTask=new EventAdditionWorker();
					adderTask.execute(editActivationCode.getText().toString());
				}else{
					ActivationWorker activationTask=new ActivationWorker();
					activationTask.execute();
				}
			}else{
				Toast.makeText(getActivity().getApplicationContext(), "No code entered.", Toast.LENGTH_LONG).show();
			}
		}
		return bResult;
	}
	
	@Override
	public void onBarcodeRead(String contents) {
		try{
			// A scanned code replaces the field text, trimmed, and always starts an activation,
			// whatever the subscription state. Null or empty contents are ignored.
			if(contents!=null && !contents.equalsIgnoreCase("")){
				editActivationCode.setText(contents.trim());
				ActivationWorker awork=new ActivationWorker();
				awork.execute();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an ActivationResult on success, a String message on any caught failure, and null
	 * when the service returns null. onPostExecute branches on these three cases.
	 */
	private class ActivationWorker extends AsyncTask<Void, Void, Object>{
		
		@Override
		protected void onPreExecute() {
			// Dialog id 200 is shown here and removed with the same id in onPostExecute.
			getActivity().showDialog(200);
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Void... params) {
				Object resultObject=null;
				String ActivatioCode=editActivationCode.getText().toString().trim();
				ActivationData activationData=new ActivationData();
				try{
			    	DeviceData deviceData=new DeviceData();
			    	deviceData.setBrand(Build.BRAND);
			    	deviceData.setManufacturer(Build.MANUFACTURER);
			    	deviceData.setModel(Build.MODEL);
			    	deviceData.setMobileOS("Android");
			    	deviceData.setVersionSDK(Build.VERSION.SDK);
			    	deviceData.setVersionRelease(Build.VERSION.RELEASE);
			    	
			    	//Attempt to send activation request
			    	activationData.setClientDeviceMode(Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getActivity().getApplicationContext(), 
			    			"operationMode")));
			    	activationData.setActivationCode(ActivatioCode);
			    	activationData.setDeviceData(deviceData);
			    	
			    	ActivationResult result=CommonHelper.getCacheManager().requestActivation(activationData, CommonHelper.versionName);
			    	
			    	//Save the activation information entity
			    	if(result!=null){
			    		// The activation record is saved before branching, so it is stored for
			    		// both the event and the subscription outcome.
			    		CommonHelper.getDBManager(getActivity().getApplicationContext()).getActivationInfoDao().createOrUpdate(result);
			    		// Having no subscription means per-event activation. The cached
			    		// subscription is cleared so the screen falls back to activation-mode
			    		// controls.
			    		if(result.getSubscription()==null){
			    			//Event type
			    			CommonHelper.currentSubscription=null;
			    			if(result.getEventActivations()!=null && result.getEventActivations().length>0){
			    				// Each returned event takes its decryption key, features and
			    				// activation codes from its own activation entry, points back to
			    				// this result, and is stored by ID.
			    				for(EventActivationInfo eventActivation: result.getEventActivations()){
				    				eventActivation.getEvent().setIsActivated(true);
				    				eventActivation.getEvent().setActivationCode(result);
				    				eventActivation.getEvent().setDecryptionKey(eventActivation.getDecryptionKey());
				    				eventActivation.getEvent().setActiveFeatures(eventActivation.getActiveFeatures());
				    				eventActivation.getEvent().setExperientActivationCode(eventActivation.getExperientActivationCode());
				    				CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().createOrUpdate(eventActivation.getEvent());
	
				    			}
			    			}
			    		}else{
			    			//Subscription type open activation
			    			if(result.getSubscription()!=null){
			    				//The event will be used as a bucket for subscription based events
			    				EventInfo bucketEvent=new EventInfo();
			    				// The fixed ID "0" is what checkAndInitializeScreen leaves out of
			    				// the list and what queryForId("0") later finds as the bucket.
			    				bucketEvent.setEventID("0");
			    				bucketEvent.setEventCode("UKN_EV");
			    				bucketEvent.setEventName("UNKNOWN_EVENT");
			    				bucketEvent.setStartDate(result.getSubscription().getStartDate());
			    				bucketEvent.setEndDate(result.getSubscription().getEndDate());
			    				bucketEvent.setActivationCode(result);
			    				bucketEvent.setDecryptionKey(result.getSubscription().getDecryptionKey());
			    				bucketEvent.setActiveFeatures(result.getSubscription().getActiveFeatures());
			    				bucketEvent.setIsActivated(true);
			    				
			    				// The subscription is marked active before it is cached and saved,
			    				// so the isValid/isActive checks elsewhere can succeed at once.
			    				result.getSubscription().setActive(true);
			    				bucketEvent.setSubscription(result.getSubscription());
			    				
			    				//Cache active subscription
			    				CommonHelper.currentSubscription=result.getSubscription();
			    				CommonHelper.getDBManager(getActivity().getApplicationContext()).getSubscriptionInfoDao().createOrUpdate(result.getSubscription());
			    				
			    				CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().createOrUpdate(bucketEvent);
			    				
			    			}else{
			    				throw new Exception();
			    			}
			    		}
			    		
			    		// Only a non-null service result reaches this point. A null result leaves
			    		// resultObject null.
			    		resultObject=result;
			    	}
			    } catch(MyFairCacheManager.ActivationFailedException e) {
			    	//Map service error codes to messages
			    	switch(e.getErrorCode()){
				    	case OperationErrorCode.INTERNAL_SERVER_ERROR:
				    		resultObject=getString(R.string.OPERR_INTERNAL_SERVER_ERROR);
				    		break;
				    	case OperationErrorCode.ITEM_NOT_FOUND:
				    		resultObject=getString(R.string.OPERR_ITEM_NOT_FOUND);
				    		break;
				    	case OperationErrorCode.ACCESS_DENIED:
				    		resultObject=getString(R.string.OPERR_ACCESS_DENIED);
				    		break;
				    	case OperationErrorCode.INVALID_USER_CREDENTIALS:
				    		resultObject=getString(R.string.OPERR_INVALID_USER_CREDENTIALS);
				    		break;
				    	case OperationErrorCode.INVALID_COMPANY_NAME:
				    		resultObject=getString(R.string.OPERR_INVALID_COMPANY_NAME);
				    		break;
				    	case OperationErrorCode.INVALID_DEVICE_SERIAL:
				    		resultObject=getString(R.string.OPERR_INVALID_DEVICE_SERIAL);
				    		break;
				    	case OperationErrorCode.INCOMPATIBLE_VERSION:
				    		resultObject=getString(R.string.OPERR_INCOMPATIBLE_APPLICATION_VERSION);
				    		break;
				    	default:
				    		resultObject=getString(R.string.OPERATION_SERVICE_FAILURE);
				    		break;
			    	}
			    } catch (SocketTimeoutException e) {
			    	resultObject=getString(R.string.OPERATION_TIME_OUT);
			    } catch (ConnectException cex) {
			    	cex.printStackTrace();
			    	resultObject=getString(R.string.CONNECTION_ERROR_LOGIN);
			    } catch(SocketException socex){
			    	socex.printStackTrace();
			    	resultObject=getString(R.string.CONNECTION_ERROR_LOGIN);
			    } catch (HttpResponseException hex) {
			    	//HTTP 500 is reported as an internal server error
			    	if (hex.getStatusCode() == 500)
			    		resultObject=getString(R.string.OPERR_INTERNAL_SERVER_ERROR);
			    	else
			    		resultObject=hex.getMessage();
			    } catch (NullPointerException e) {
			    	// A NullPointerException, for example from an event activation entry without
			    	// an event, is reported as a service failure, not a login error.
			    	resultObject=getString(R.string.OPERATION_SERVICE_FAILURE);
				} catch (Exception e) {
			        e.printStackTrace();
		    		resultObject=getString(R.string.GENERAL_LOGIN_ERROR);
			    }
				return resultObject;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			getActivity().removeDialog(200);
			// A null result means the service returned nothing, and it gets its own unknown-error
			// toast.
			if(result==null){
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.LOGIN_UNKNOWN_ERROR), Toast.LENGTH_LONG).show();
			}else if(result instanceof String){
				Toast.makeText(getActivity().getApplicationContext(), String.valueOf(result), Toast.LENGTH_LONG).show();			
			}else if(result instanceof ActivationResult){
				// The field is cleared only on success, so after a failure the code stays in place
				// to retry.
				editActivationCode.setText("");
				
				// A subscription result selects the bucket event. An event result reloads the
				// list, which now includes the events just saved.
				if(((ActivationResult)result).getSubscription()!=null){
					//Subscription activation
					handleInitialSubscriptionActivation();
				}else{
					//Event activation
					checkAndInitializeScreen();
				}
			}
			
			//Hide virtual keyboard
			InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The keyboard is hidden after every outcome, including failures.
			imm.hideSoftInputFromWindow(editActivationCode.getWindowToken(), 0);
		}
	
	}
	
	/**
	 * Looks up one event by its code for the current subscription. It returns the EventInfo, an
	 * error String, or null for an empty answer or any unexpected exception.
	 */
	private class EventAdditionWorker extends AsyncTask<String, Void, Object>{
		
		@Override
		protected void onPreExecute() {
			// Dialog id 45 is shown here and removed with the same id in onPostExecute.
			getActivity().showDialog(45);
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(String... params) {
				Object resultObject=null;
				EventInfo eventResult=null;
				try{
			    	// The request uses the activation code of the event currently selected in
			    	// CommonHelper. With no selected event this throws NullPointerException, which
			    	// the last catch turns into null.
			    	eventResult=CommonHelper.getCacheManager().getEventByCode(CommonHelper.CompanyID, params[0], CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
			    	
			    	if(eventResult!=null){
			    		resultObject=eventResult;
			    	}
			    } catch(MyFairCacheManager.ActivationFailedException e) {
			    	//Map service error codes to messages
			    	switch(e.getErrorCode()){
				    	case OperationErrorCode.INTERNAL_SERVER_ERROR:
				    		resultObject=getString(R.string.OPERR_INTERNAL_SERVER_ERROR);
				    		break;
				    	case OperationErrorCode.ITEM_NOT_FOUND:
				    		resultObject=getString(R.string.OPERR_ITEM_NOT_FOUND);
				    		break;
				    	case OperationErrorCode.ACCESS_DENIED:
				    		resultObject=getString(R.string.OPERR_ACCESS_DENIED);
				    		break;
				    	case OperationErrorCode.INVALID_USER_CREDENTIALS:
				    		resultObject=getString(R.string.OPERR_INVALID_USER_CREDENTIALS);
				    		break;
				    	case OperationErrorCode.INVALID_COMPANY_NAME:
				    		resultObject=getString(R.string.OPERR_INVALID_COMPANY_NAME);
				    		break;
				    	case OperationErrorCode.INVALID_DEVICE_SERIAL:
				    		resultObject=getString(R.string.OPERR_INVALID_DEVICE_SERIAL);
				    		break;
				    	// Codes not listed, including any version mismatch code, fall through to
				    	// the generic service-failure message.
				    	default:
				    		resultObject=getString(R.string.OPERATION_SERVICE_FAILURE);
				    		break;
			    	}
			    } catch (SocketTimeoutException e) {
			    	resultObject=getString(R.string.OPERATION_TIME_OUT);
			    } catch (ConnectException cex) {
			    	cex.printStackTrace();
			    	// This branch uses a literal message, while ActivationWorker uses the
			    	// CONNECTION_ERROR_LOGIN resource.
			    	resultObject="Network error. Please check your connection";
			    } catch(SocketException socex){
			    	socex.printStackTrace();
			    	resultObject="Network error. Please check your connection";
			    }catch(Exception ex){
			    	ex.printStackTrace();
			    	// For a null result, onPostExecute shows a generic failure message and does not
			    	// reinitialize the screen.
			    	resultObject=null;
			    }
				return resultObject;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The dialog is removed before any branch, so it closes on every outcome.
			getActivity().removeDialog(45);
			if(result==null){
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.OPERATION_SERVICE_FAILURE), Toast.LENGTH_LONG).show();
			}else if(result instanceof String){
				Toast.makeText(getActivity().getApplicationContext(), String.valueOf(result), Toast.LENGTH_LONG).show();			
			}else if(result instanceof EventInfo){
				// The fetched event inherits the selected event's activation code and the cached
				// subscription's key and features. A null currentSubscription throws here, so the
				// event is not saved, but the screen is still reinitialized.
				try {
					((EventInfo)result).setIsActivated(true);
					((EventInfo)result).setActivationCode(CommonHelper.getSelectedEvent().getActivationCode());
					((EventInfo)result).setSubscription(CommonHelper.currentSubscription);
					((EventInfo)result).setDecryptionKey(CommonHelper.currentSubscription.getDecryptionKey());
					((EventInfo)result).setActiveFeatures(CommonHelper.currentSubscription.getActiveFeatures());
					
					CommonHelper.getDBManager(getActivity().getApplicationContext()).getEventInfoDao().createOrUpdate(((EventInfo)result));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//Reinitialize screen
				checkAndInitializeScreen();
				//Hide virtual keyboard
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Unlike ActivationWorker, this worker hides the keyboard only after a successful
				// addition.
				imm.hideSoftInputFromWindow(editActivationCode.getWindowToken(), 0);
			}
		}
	
	}
}
