/*
 * Settings screen that masks stored passwords, enables admin-only options according to intent
 * extras, and wires maintenance actions for the local database, event activations and backup
 * leads. Clearing data, the queue or the cache runs in DBClearingTask, which switches on one of
 * the four ACTION_ codes, shows the shared progress dialog pdg and reports the outcome by toast. A
 * full clear first goes through ReleaseAllEventsTask, which releases the activation of each stored
 * event. Its onPostExecute then starts the clear at once, or only after the user confirms. A
 * successful full clear sets purged, after which Back goes to ScreenMainActivity instead of the
 * previous screen. Backup lead files found on external storage can be picked from a list and
 * resent on a worker thread.
 */
package ralmetix.MyFair;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.cache.CacheItem;
import ralmetix.AndroidHelper.preferences.RalmetixPreferenceActivity;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.AndroidHelper.webservices.TrafficRecord;
import ralmetix.MyFair.model.ActivationResult;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.CategoryInfo;
import ralmetix.MyFair.model.ContentCategory;
import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.model.DBQuestionnaireAnswer;
import ralmetix.MyFair.model.DBQuestionnaireItem;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.Questionnaire;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.RawSampleInfo;
import ralmetix.MyFair.model.SubscriptionInfo;
import ralmetix.MyFair.ui.ScreenMainActivity;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class Preferences extends RalmetixPreferenceActivity {

	/**
	 * Progress dialog shared by all DBClearingTask instances: assigned in onPreExecute, dismissed
	 * in onPostExecute, and set to null in onDestroy so that a task finishing after the activity
	 * is gone skips the dismiss.
	 */
	private ProgressDialog pdg;
	/**
	 * Set by clearApplicationData only after every clearing step has succeeded; read by
	 * onBackPressed to decide where Back goes.
	 */
	private boolean purged=false;
	
	/**
	 * Intent extras read in onCreate. Both default to false when absent, so a plain launch gets
	 * neither the advanced section nor the clear-all-queue entry.
	 */
	public static final String EXTRA_IS_SUPER_ADMIN = "EXTRA_IS_SUPER_ADMIN";
	public static final String EXTRA_IS_SUPER_SUPER_ADMIN = "EXTRA_IS_SUPER_SUPER_ADMIN";
	
	    /** Called when the activity is first created. */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        boolean isSuperAdmin = getIntent().getBooleanExtra(EXTRA_IS_SUPER_ADMIN, false);
	        boolean isSuperSuperAdmin = getIntent().getBooleanExtra(EXTRA_IS_SUPER_SUPER_ADMIN, false);
	        
	        // The summaries below read the raw stored values and show either an empty string or
	        // the hidden marker, never the value itself.
	        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

		       //admin preference
		    Preference adminPref = findPreference("admin");
		    if (sp.getString(adminPref.getKey(), "").equals(""))
		    	adminPref.setSummary("");
		    else 
		    	adminPref.setSummary(getString(R.string.hidden));

		       //advanced password preference
		    Preference advancedPassPref = findPreference("advancedPassword");
		    if (sp.getString(advancedPassPref.getKey(), "").equals(""))
		    	advancedPassPref.setSummary("");
		    else
		    	advancedPassPref.setSummary(getString(R.string.hidden));
		    
		    //advanced preferences
		    Preference advancedPrefs = (Preference)findPreference("advancedPreferences");
		    // The entry stays on screen but is disabled unless the activity was launched with
		    // EXTRA_IS_SUPER_ADMIN set to true.
		    if(isSuperAdmin)
		    	advancedPrefs.setEnabled(true);
		    else
		    	advancedPrefs.setEnabled(false);

		    Preference clearAppData = (Preference)findPreference("clearAppData");
		    // The check and the release both go through the DB manager, and any exception there is
		    // only printed. The click still returns true, so it is treated as handled.
		    clearAppData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

		    	// clear everything

		    	@Override
		    	public boolean onPreferenceClick(Preference preference) {
		    		try{
		    			Vector<QueueItem> items = CommonHelper.getDBManager(getApplicationContext()).getQueueItems();
		    			//if there are any pending items, refuse to clear
		    			if(items!=null && items.size()>0){
		    				// show pending items error dialog
		    				showDialog(DIALOG_ERROR_PENDING_QUEUE_ITEMS_ID);
		    			}else{
		    				//if none then release all events and clear everything
		    				

		    				ReleaseAllEventsTask eReleaseAll = new ReleaseAllEventsTask();
		    				eReleaseAll.execute();    	
		    				// The task's onPostExecute clears the data or asks the user to confirm.

		    			}
		    		}catch(Exception ex){
		    			ex.printStackTrace();
		    		}
		    		// True is returned even when the error dialog was shown or an exception was
		    		// caught.
		    		return true;
		    	}
		    });
		    
		    // Without the super-super-admin extra, the entry is removed from the "queue" category
		    // altogether, unlike the advanced section, which is only disabled.
		    if(!isSuperSuperAdmin)
		    {
			    Preference clearQueueAll = (Preference)findPreference("clearQueueAll");
			    PreferenceCategory queuePreferences = (PreferenceCategory)findPreference("queue");
			    queuePreferences.removePreference(clearQueueAll);
		    }
		    else
		    {
                // clear all queue items

			    Preference clearQueueAll = (Preference)findPreference("clearQueueAll");
			    // Deletes every queue item, pending or not, with no pending-item check, unlike the
			    // cache and full-data clears.
			    clearQueueAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			    	@Override
			    	public boolean onPreferenceClick(Preference preference) {
			    		DBClearingTask qAllCleaner = new ralmetix.MyFair.Preferences.DBClearingTask(getString(R.string.PREFERENCE_CLEAR_QUEUE_ALL));
			    		qAllCleaner.execute(ACTION_CLEAR_QUEUE_ALL);

			    		return true;

			    	}
			    });
		    }
		    
		    
		    Preference clearQueuePending = (Preference)findPreference("clearQueueProcessed");
		    // Unlike clearCache, this runs without the pending-item check, since
		    // clearQueueItems(false) deletes only what getProcessedQueueItems returns.
		    clearQueuePending.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

		    	// clear only processed items
		    	
		    	@Override
		    	public boolean onPreferenceClick(Preference preference) {
		    		DBClearingTask qPendingCleaner = new ralmetix.MyFair.Preferences.DBClearingTask(getString(R.string.PREFERENCE_CLEAR_QUEUE_PROCESSED));
		    		qPendingCleaner.execute(ACTION_CLEAR_QUEUE_PROCESSED);

		    		return true;

		    	}
		    });
		    
		    Preference clearCache = (Preference)findPreference("clearCache");
		    clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

		    	@Override
		    	public boolean onPreferenceClick(Preference preference) {
		    		// The result is false when the clear is refused, and true as soon as the task
		    		// has been started, before it finishes.
		    		boolean result = false;
		    		Vector<QueueItem> items = CommonHelper.getDBManager(getApplicationContext()).getQueueItems();
		    		//if there are any pending items, refuse to clear
		    		if(items!=null && items.size()>0){
		    			// show pending items error dialog
		    			showDialog(DIALOG_ERROR_PENDING_QUEUE_ITEMS_ID);
		    		}else{
		    			DBClearingTask cacheCleaner = new ralmetix.MyFair.Preferences.DBClearingTask(getString(R.string.PREFERENCE_CLEAR_CACHE));
		    	    	cacheCleaner.execute(ACTION_CLEAR_CACHE);
		    	    	result =  true;
		    		}
		    		

		    		return result;

		    	}
		    });
		    
		    Preference resetBTAGDate = (Preference)findPreference("resetBTAGDate");
		    resetBTAGDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

		    	

				@Override
		    	public boolean onPreferenceClick(Preference preference) {
		    		boolean result = false;
		    		try{
			    		// Stores 0L under "lastSyncDate". The toast and a true result follow only
			    		// if the write does not throw.
			    		PreferenceHelper.editPreference(getApplicationContext(), "lastSyncDate", 0L);
			    		Toast.makeText(getApplicationContext(), "BTAG sync date has been reset", Toast.LENGTH_LONG).show();
			    		result = true;
		    		}catch(Exception ex){
		    			ex.printStackTrace();
		    		}

		    		return result;

		    	}
		    });

		    Preference sendBackupLeads = (Preference)findPreference("sendBackupLeads");
		    sendBackupLeads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

		    	@Override
		    	public boolean onPreferenceClick(Preference preference) {
		    		// Backups are looked for in a BCR folder at the root of external storage.
		    		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		    		File dir = new File(root + File.separator + "BCR" + File.separator);
		    		// listFiles() returns null when the BCR folder is missing or is not a
		    		// directory, and an empty array for an empty folder; both have nothing to offer.
		    		final File[] foundFiles = dir.listFiles();
		    		if(foundFiles == null || foundFiles.length == 0){
		    			Toast.makeText(getApplicationContext(), "No backup files found", Toast.LENGTH_LONG).show();
		    			return true;
		    		}

		    		// show backup file names without the ".bak" suffix and the extension before it
		    		String[] foundFilesNames = new String[foundFiles.length];
		    		for(int i = 0; i < foundFiles.length; i++){
		    			String fileName = foundFiles[i].getName();
		    			// Backup files end in ".bak" with another extension before it, e.g.
		    			// "leads.json.bak" becomes "leads.json", then "leads". Missing parts are kept.
		    			String foundFileName = fileName.lastIndexOf(".bak") >= 0 ? fileName.substring(0, fileName.lastIndexOf(".bak")) : fileName;
		    			// More traces: "a.bak" becomes "a" and then stays "a", since no dot is
		    			// left. "x.y.z" has no ".bak", so only ".z" is dropped, giving "x.y".
		    			foundFileName = foundFileName.lastIndexOf(".") >= 0 ? foundFileName.substring(0, foundFileName.lastIndexOf(".")) : foundFileName;
		    			foundFilesNames[i] = foundFileName;
		    		}

		    		// The Handler is created here on the UI thread so that the worker thread can
		    		// post its toast back to it.
		    		final Handler h = new Handler();
		    		// Item 0 is preselected and the list listener is null, so the choice is read
		    		// only when OK is pressed and a position is always checked.
		    		AlertDialog alertDialog = new AlertDialog.Builder(Preferences.this)
		    				.setSingleChoiceItems(foundFilesNames, 0, null)
		    				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						dialog.dismiss();
		    					}
		    				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {

		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						// The checked position indexes foundFiles directly, which
		    						// works because foundFilesNames was filled in the same order.
		    						// Two files that shorten to the same name still map to
		    						// separate files.
		    						final String filePath = foundFiles[((AlertDialog) dialog).getListView().getCheckedItemPosition()].getAbsolutePath();
		    						// resend in background, report back on the UI thread
		    						Thread t = new Thread(new Runnable() {

		    							@Override
		    							public void run() {
		    								// Runs off the UI thread. The return value is not
		    								// checked, so the toast is posted whenever this call
		    								// returns.
		    								CommonHelper.resendBackedUpLeads(filePath);
		    								h.post(new Runnable() {

		    									@Override
		    									public void run() {
		    										Toast.makeText(getApplicationContext(), "Leads from backup submitted to queue.", Toast.LENGTH_LONG).show();
		    									}
		    								});
		    							}
		    						});
		    						t.start();
		    					}
		    				}).create();

		    		alertDialog.show();
		    		return true;
		    	}
		    });
		}
	    
	    
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	    {
	        super.onSharedPreferenceChanged(sharedPreferences, key);

	  
	        // Applies the same masking as onCreate whenever the admin value changes, so the
	        // summary follows edits made while the screen is open.
	        if (key.equals("admin")){
	        	Preference pref = (Preference)findPreference("admin");
	            if (sharedPreferences.getString(pref.getKey(), "").equals(""))
	                pref.setSummary("");
	            else 
	            	pref.setSummary(getString(R.string.hidden));
	        }
	        

	    }
	    
	    /**
	     * Ids for showDialog and onCreateDialog. Each button removes its dialog rather than only
	     * dismissing it, so the dialog is built anew the next time it is shown.
	     */
	    private static final int DIALOG_PENDING_QUEUE_ITEMS_ID = 99;
	    private static final int DIALOG_ERROR_PENDING_QUEUE_ITEMS_ID = 100;


		@Override
		protected Dialog onCreateDialog(int id) {
			// Any id other than the two handled below returns null.
			AlertDialog dialog = null;

			switch (id) {  
			case DIALOG_PENDING_QUEUE_ITEMS_ID:  
				// OK removes this prompt and asks for the advanced password, and a correct
				// password starts the full data clear. Cancel only removes the prompt.
				dialog=DisplayablesHelper.createConfirmationDialogOkCancel(this,
						getString(R.string.DIALOG_PENDING_SUBMISSIONS_TITLE),
						getString(R.string.DIALOG_PENDING_SUBMISSIONS_PROMPT), new DialogInterface.OnClickListener() {  

							@Override
							public void onClick(DialogInterface dialogInterface,  
									int which) {  
								Preferences.this.removeDialog(DIALOG_PENDING_QUEUE_ITEMS_ID);
								showPasswordPromptDialog();

							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {

								Preferences.this.removeDialog(DIALOG_PENDING_QUEUE_ITEMS_ID);
							}
						});
			
				break;
			case DIALOG_ERROR_PENDING_QUEUE_ITEMS_ID:
				// Shown when a full clear or a cache clear is refused because getQueueItems
				// returned a non-empty list.
				dialog = DisplayablesHelper.createInfoDialog(this,
						getString(R.string.DIALOG_PENDING_SUBMISSIONS_TITLE),
						getString(R.string.DIALOG_PENDING_SUBMISSIONS_ERROR_PROMPT),
						new DialogInterface.OnClickListener() {  

							@Override
							public void onClick(DialogInterface dialogInterface,  
									int which) {
								Preferences.this.removeDialog(DIALOG_ERROR_PENDING_QUEUE_ITEMS_ID);

							}
						});
				break;
			}

			return dialog;
		}
		
		@Override  
		public void onBackPressed() {
			// After a full purge, FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
			// existing ScreenMainActivity, and this screen also finishes instead of simply going
			// back.
			if(purged){
				Intent logoutIntent = new Intent(getApplicationContext(), ScreenMainActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(logoutIntent);
			    finish();
			}else{
				super.onBackPressed();
			}
		}


		/**
		 * Codes passed as the only argument to DBClearingTask.execute and switched on in
		 * doInBackground.
		 */
		private static final int ACTION_CLEAR_APPLICATION_DATA = 0;
		private static final int ACTION_CLEAR_QUEUE_ALL = 1;
		private static final int ACTION_CLEAR_QUEUE_PROCESSED = 2;
		private static final int ACTION_CLEAR_CACHE = 3;
		
		/**
		 * Runs one clearing action per instance. message is the label shown in the progress
		 * dialog, with "..." appended.
		 */
		private class DBClearingTask extends AsyncTask<Integer, Void, Boolean>{

			private String message = "";

			public DBClearingTask(String message){
				this.message = message;
			}

			@Override
			protected void onPreExecute() {
				// Built and shown on the UI thread before doInBackground starts.
				pdg = DisplayablesHelper.createProgressDialog(Preferences.this, getString(R.string.WAIT_PROMPT), message + "...", true);
				pdg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Integer... params) {

				try{
					// Only params[0] is read. An unknown code, or any exception thrown by a clear,
					// yields null.
					switch(params[0])
					{
					case ACTION_CLEAR_APPLICATION_DATA:
						return Preferences.this.clearApplicationData();
					case ACTION_CLEAR_QUEUE_ALL:
						return Preferences.this.clearQueueItems(true);
					case ACTION_CLEAR_QUEUE_PROCESSED:
						return Preferences.this.clearQueueItems(false);
					case ACTION_CLEAR_CACHE:
						return Preferences.this.clearCacheItems();
					}

				}catch(Exception ex){
					ex.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				if (pdg != null)
					pdg.dismiss();

				// A null result and a false result both produce the failure toast.
				if (result!=null && result){
					Toast.makeText(Preferences.this, getString(R.string.DB_CLEANING_COMPLETE), Toast.LENGTH_LONG).show();

					
				}else
					Toast.makeText(Preferences.this, getString(R.string.DB_CLEANING_FAILED), Toast.LENGTH_LONG).show();

				super.onPostExecute(result);
			}

		}
		
		/**
		 * Inflates dialogpassworditem as the dialog body. Both buttons go to
		 * passwordDialogClickListener, which finds the EditText inside the dialog that was shown.
		 */
		public void showPasswordPromptDialog() {  
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View txtPass = View.inflate(this, R.layout.dialogpassworditem, null);  
			builder  
			.setIcon(android.R.drawable.ic_dialog_info)  
			.setTitle(R.string.ADMIN_PASS_TITLE)  
			.setMessage(R.string.DIALOG_ENTER_CLEARING_PASSWORD_PROMPT)  
			.setView(txtPass)
			.setPositiveButton(android.R.string.ok,  passwordDialogClickListener)  
			.setNegativeButton(android.R.string.cancel,  passwordDialogClickListener)  
			.show();  
		}  
		
		DialogInterface.OnClickListener passwordDialogClickListener = new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				switch (which) {  
				case AlertDialog.BUTTON_POSITIVE:  
					// Compares the typed text with the stored advancedPassword preference. Only an
					// exact match starts the full application-data clear; any other text shows the
					// wrong-password toast.
					String advancedPass = PreferenceHelper.getPreferenceStringValue(getApplicationContext(), 
							"advancedPassword");
					String givenPass =  ((EditText)((AlertDialog) dialog).findViewById(R.id.txtDialogPassword)).getText().toString();
					if(givenPass.equals(advancedPass))
					{
						DBClearingTask qClearAll = new ralmetix.MyFair.Preferences.DBClearingTask(getString(R.string.PREFERENCE_CLEAR_APP_DATA));
						qClearAll.execute(ACTION_CLEAR_APPLICATION_DATA);
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.PASSWORD_WRONG), Toast.LENGTH_LONG).show();
					break;  
				case AlertDialog.BUTTON_NEGATIVE:  
					break;  
				}  
			}  
		};

		/**
		 * With all true, every row of the queue table is deleted; with false, only the processed
		 * items are. A null or empty list counts as success. Otherwise at least one row must be
		 * deleted, e.g. 5 items found and 0 deleted gives false. Any exception gives false.
		 */
		private boolean clearQueueItems(boolean all) {
			boolean result = false;
			try{
				List<QueueItem> toBeDeleted = null;
				if(all){
					toBeDeleted = CommonHelper.getDBManager(getApplicationContext()).getQueueItemDao().queryForAll();
				}else{
					toBeDeleted = CommonHelper.getDBManager(getApplicationContext()).getProcessedQueueItems();
				}
				if(toBeDeleted!=null && toBeDeleted.size()>0){
					int deleted = CommonHelper.getDBManager(getApplicationContext()).getQueueItemDao().delete(toBeDeleted);
					if(deleted>0)
						result=true;
				}else{
					result=true;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return result;

		}

		/**
		 * Deletes every cache row under the same rules as clearQueueItems: nothing to delete
		 * counts as success, and a non-empty list needs a positive delete count.
		 */
		private boolean clearCacheItems() {
			boolean result = false;
			try{
				List<CacheItem> toBeDeleted = CommonHelper.getDBManager(getApplicationContext()).getCacheItemDao().queryForAll();
				if(toBeDeleted!=null && toBeDeleted.size()>0){
					int deleted = CommonHelper.getDBManager(getApplicationContext()).getCacheItemDao().delete(toBeDeleted);
					if(deleted>0)
						result=true;
				}else{
					result=true;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Runs on the DBClearingTask worker thread. The steps run in order, and an exception stops
		 * at the step that threw. Earlier deletions stay done, result stays false and purged is
		 * not set.
		 */
		private boolean clearApplicationData() {
			boolean result = false;

			try{
				// remove all content files
				CommonHelper.deleteEventContent(null);		
				
				
				// remove all DB tables
				TableUtils.clearTable(CommonHelper.getDBManager( getApplicationContext()).getConnectionSource(), QueueItem.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), CacheItem.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), DBQuestionnaireAnswer.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), DBQuestionnaireItem.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), AnswerSetInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), EventInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), ActivationResult.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), BCardInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), LeadInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), OptionalAnswer.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), RawSampleInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), Questionnaire.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), ContentCategory.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), ContentInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), CategoryInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), TrafficRecord.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), PhotoAnswer.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), QuestionnaireQuestion.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), SubscriptionInfo.class);
				TableUtils.clearTable(CommonHelper.getDBManager(getApplicationContext()).getConnectionSource(), Question.class);
				
				// Blanks the stored printer address and last Bluetooth device along with the
				// tables.
				PreferenceHelper.editPreference(getApplicationContext(), "printerAddress", "");
				PreferenceHelper.editPreference(getApplicationContext(), "lastBluetoothDevice", "");
				// In-memory state is reset after the tables are cleared, so the selected event and
				// current subscription no longer point at deleted rows.
				CommonHelper.setSelectedEvent(null);
				CommonHelper.currentSubscription = null;
				
				
				// Reached only after every step above has succeeded.
				purged=true;
				
				result = true;
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return result;
		}
		
	
		/**
		 * First step of the full clear. It releases each stored event's activation on a background
		 * thread, then hands off to DBClearingTask in onPostExecute.
		 */
		private class ReleaseAllEventsTask extends AsyncTask<Void,Void, Boolean>
		{
	
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}
	
			@Override
			protected Boolean doInBackground(Void... params)
			{
				boolean result = false;
				try
				{
					boolean allReleased = true;
					// Rows whose EventID equals "0" are skipped. An empty result leaves
					// allReleased true, so the clear proceeds without confirmation.
					List<EventInfo> events = CommonHelper.getDBManager(getApplicationContext()).getEventInfoDao().queryBuilder().where().ne("EventID", "0").query();
					for(EventInfo eventInfo : events)
					{
						// The event is made the selected one because the steps below read it back
						// through getSelectedEvent. Afterwards the last event processed stays
						// selected.
						CommonHelper.setSelectedEvent(eventInfo);
						boolean isReleased = CommonHelper.getCacheManager().releaseActivation(CommonHelper.CompanyID, eventInfo.getActivationCode().getActivationCode());
						// allReleased stays true only while every release succeeds. One failed
						// release, e.g. the second of three, makes it false for the rest of the
						// loop.
						if(allReleased && isReleased)
							allReleased = true;
						else
							allReleased = false;
						// A failed release leaves that event's activation flag, subscription and
						// content as they were.
						if(isReleased)
						{
							// The current subscription is deactivated and saved only when it
							// matches this event's subscription.
							if(CommonHelper.currentSubscription != null && CommonHelper.equalSubscriptions(CommonHelper.currentSubscription, CommonHelper.getSelectedEvent().getSubscription()))
							{
								CommonHelper.currentSubscription.setActive(false);
								CommonHelper.getDBManager(getApplicationContext()).getSubscriptionInfoDao().createOrUpdate(CommonHelper.currentSubscription);
							}
							CommonHelper.getSelectedEvent().setIsActivated(false);
							// Sets IsActivated to false in the database for every row that has
							// this event's activation code, matching the in-memory change just
							// above.
							UpdateBuilder<EventInfo, String> updateBuilder = CommonHelper.getDBManager(getApplicationContext()).getEventInfoDao().updateBuilder();
							updateBuilder.updateColumnValue("IsActivated", false);
							updateBuilder.where().eq("ActivationCode", CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
							updateBuilder.update();
							CommonHelper.toggleOperationSettings(getApplicationContext(), false);
							// Deletes the content of this event only, by its EventID.
							CommonHelper.deleteEventContent(CommonHelper.getSelectedEvent().getEventID());
						}
						
					}
					result = allReleased;
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// The result is false if any event failed to release or an exception occurred,
				// and then the user must confirm before data is cleared anyway.
				boolean allReleased = result != null && result.booleanValue();
				if(allReleased)
				{
					DBClearingTask qClearAll = new ralmetix.MyFair.Preferences.DBClearingTask(getString(R.string.PREFERENCE_CLEAR_APP_DATA));
					qClearAll.execute(ACTION_CLEAR_APPLICATION_DATA);
				}
				else
				{
					// OK runs the same full clear anyway. Cancel keeps the data, but the events
					// released in doInBackground stay released.
					AlertDialog alertDialog = new AlertDialog.Builder(Preferences.this).setMessage(getString(R.string.PREFERENCE_CLEAR_EVENT_ACTIVATIONS_CONFIRMATION))
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									DBClearingTask qClearAll = new ralmetix.MyFair.Preferences.DBClearingTask(getString(R.string.PREFERENCE_CLEAR_APP_DATA));
									qClearAll.execute(ACTION_CLEAR_APPLICATION_DATA);
								}
							}).create();

					alertDialog.show();
				}
				
				super.onPostExecute(result);
			}
			
		}
	
		@Override
		protected void onDestroy() {
			// With pdg null, a clearing task that finishes after destruction skips the dismiss in
			// onPostExecute.
			this.pdg = null;
			super.onDestroy();
		}  

}
