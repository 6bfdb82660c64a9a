package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.BadgeInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.MyFair.webservice.MyFairCacheManager;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * UI and backend handlers for submitting a lead request by inputting the badge ID and the initial of the last name
 * manually
 */
public class ScreenBadgeIdInput extends Activity implements TextView.OnEditorActionListener {
    public static final int DETAILS_RETRIEVER_DIALOG_ID = 10;

    private EditText editBadgeID;
    private EditText editBadgeIdVerify;
    private EditText editSurnameChar;
    private LinearLayout badgeIdInputs;
    private LinearLayout nameInputs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Display the activity screen layout from resources
        setContentView(R.layout.form_badgeid_input);

        editBadgeID = (EditText) findViewById(R.id.editBadgeID);
        editBadgeIdVerify = (EditText) findViewById(R.id.editBadgeIdVerify);
        editSurnameChar = (EditText) findViewById(R.id.editSurnameChar);

        //Add listener to accept SEND keyboard input from EditSurnameChar box
        editSurnameChar.setOnEditorActionListener(this);

        //Find the layouts for both segments of the activity
        nameInputs= (LinearLayout) findViewById(R.id.nameInputs);
        badgeIdInputs=(LinearLayout) findViewById(R.id.badgeIdInputs);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            //Display details retriever dialog
            case DETAILS_RETRIEVER_DIALOG_ID:
                // Built only when showDialog is called with this ID. Any other ID falls through to
                // the Activity default.
                dialog=DisplayablesHelper.createProgressDialog(ScreenBadgeIdInput.this,"Badge ID Details",
                        "Retrieving requested details...",true);
                break;
            default:
                dialog=super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Method to save the lead to DB and then display details screen
     */
    private void saveAndDisplay(BCardInfo leadInfo, Date scanDate, UUID scanID)
    {
        try{
            //Set bCard meta-data properties
            leadInfo.setScanDate(scanDate);
            leadInfo.setProcessed(true);
            leadInfo.setScanID(scanID);

            //Save to DB
            LeadInfo newLeadInfo = new LeadInfo();
            // The lead's DB ID is the scan ID, not a new value. Two saves with the same scanID
            // would attempt the same ID.
            newLeadInfo.setID(scanID);
            newLeadInfo.setBCardChip(leadInfo.getBCardChip());
            newLeadInfo.setCompany(leadInfo.getCompany());
            newLeadInfo.setEmail(leadInfo.getEmail());
            newLeadInfo.setFirstName(leadInfo.getFirstname());
            newLeadInfo.setLastName(leadInfo.getLastname());
            newLeadInfo.setScanDate(leadInfo.getScanDate());
            newLeadInfo.setTitle(leadInfo.getTitle());
            newLeadInfo.setSalutation(leadInfo.getSalutation());
            newLeadInfo.setEvent(CommonHelper.getSelectedEvent());
            newLeadInfo.setPhotoFilename(leadInfo.getPhotoFilename());
            newLeadInfo.setLeadType(0);
            newLeadInfo.setBCardInfo(leadInfo);

            // Any failure from here on is caught and printed only. The activity then stays open
            // and the details screen is not shown.
            CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().create(newLeadInfo);

            //Show lead details screen
            Intent i=new Intent(getApplicationContext(),ScreenContactInformation.class);
            i.putExtra("EXTRA_SCANNED_BCARD_INFO",leadInfo);
            i.putExtra("EXTRA_LEAD_SAVED",true);
            startActivity(i);
            // Closes the input screen so that Back from the details screen does not return to it.
            finish();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Submit an online lead request to server
     */
    public void sendRequest(View v) {
        try{

            //First check for event start and end dates. If its outside the period, allow to proceed only if online
            //submission is allowed
            if(!CommonHelper.getSelectedEvent().isWithinValidDates() && !PreferenceHelper.
                    getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
                Toast.makeText(getApplicationContext(),
                        "This operation is not allowed outside this event's running period." , Toast.LENGTH_LONG).
                        show();
            }
            //Then validate all inputs
            else {
                String badgeID = editBadgeID.getText().toString().trim();
                String badgeIDVerify=editBadgeIdVerify.getText().toString().trim();
                String lName = editSurnameChar.getText().toString().trim();
                if (badgeID.equalsIgnoreCase("") || badgeIDVerify.equalsIgnoreCase("") ||
                        lName.equalsIgnoreCase("") )
                    Toast.makeText(getApplicationContext(), "Fill all required fields", Toast.LENGTH_LONG).
                            show();
                else if(!badgeID.equalsIgnoreCase(badgeIDVerify))
                    Toast.makeText(getApplicationContext(), "Incompatible badge ID fields. Please check and re-type.", Toast.LENGTH_LONG).
                            show();
                else {

                    // A new task is needed for each send because an AsyncTask instance can be
                    // executed only once.
                    DetailsRetriever retriever=new DetailsRetriever(badgeID,lName);
                    retriever.execute();


                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Submit an offline lead request to DB and MyFairQueue table to submit when the internet become available
     */
    public void submitToQueue(View v) {
        try{

            //First validate all inputs
            String fName = ((EditText)findViewById(R.id.editFirstName)).getText().toString().trim();
            String lName = ((EditText)findViewById(R.id.editLastName)).getText().toString().trim();
            String badgeID = editBadgeID.getText().toString().trim();
            String surnameLetter = editSurnameChar.getText().toString().trim();
            // Only the two name fields are required here. The badge ID and surname letter are sent
            // as typed, even if empty.
            if (fName.equalsIgnoreCase("") || lName.equalsIgnoreCase("") )
                Toast.makeText(getApplicationContext(), "Fill all required fields", Toast.LENGTH_LONG).
                                show();
            else
            {
                //Prepare the object to store in queue
                Date scanDate=new Date();
                UUID scanID=UUID.randomUUID();
                BadgeInfo bCard=new BadgeInfo();
                bCard.setBadgeID(badgeID);
                bCard.setLastNamePart(surnameLetter);
                bCard.setScanDate(scanDate);
                bCard.setScanID(scanID);
                bCard.setFirstName(fName);
                bCard.setLastName(lName);
                bCard.setEventID(CommonHelper.getSelectedEvent().getEventID());
                bCard.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
                bCard.setDeviceName(CommonHelper.getSelectedEvent().getActivationCode().getDeviceName());
                Gson gson=GsonUtils.createGson();
                String jsonObject=gson.toJson(bCard);

                //Create a QueueItem
                QueueItem item=new QueueItem(CommonHelper.CompanyID,jsonObject,50,
                        new Date(),null,MyFairQueueManager.BADGE_ID_INPUT_TYPE,false);

                //Activate queue service if not already active and submit item to queue
                if(isQueueActive())
                    CommonHelper.queueManager.addToQueue(item);

                //Prepare a BCardInfo object to save in DB
                BCardInfo bCardInfo=new BCardInfo();
                bCardInfo.setBCardChip(badgeID);
                bCardInfo.setFirstname(fName);
                bCardInfo.setLastname(lName);
                bCardInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());

                //Save and display; the item will submit by queue manager
                saveAndDisplay(bCardInfo, scanDate, scanID);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Method to activate queue service
     * @return true if the queue monitor and manager are running
     */
    private boolean isQueueActive()
    {
        boolean success=false;
        // The monitor and manager live in static CommonHelper fields, so each is created and
        // started at most once per process. Later calls only return true.
        try{
            //Instantiate queue monitor if its null
            if(CommonHelper.queueMonitor==null) {
                CommonHelper.queueMonitor=new MyFairQueueMonitor("lock",5000L);
                Thread monitor=new Thread(CommonHelper.queueMonitor);
                monitor.setName("QueueMonitor");
                monitor.start();
            }
            //Instantiate queue manager if null
            if(CommonHelper.queueManager==null) {
                // This receives the same "lock" string as the monitor above.
                CommonHelper.queueManager=new MyFairQueueManager(
                        CommonHelper.getDBManager(getApplicationContext()),
                        "lock",getApplicationContext());
                Thread queueManager=new Thread(CommonHelper.queueManager);
                queueManager.setName("QueueManager");
                queueManager.start();
            }
            success=true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Handler for keyboard input when operation is performed using soft-keyboard. Currently handles only the
     * SEND operation, which is equivalent to submit button
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId)
        {
            case EditorInfo.IME_ACTION_SEND:
                // Passing null is allowed because sendRequest never reads its View argument.
                sendRequest(null);
                break;
        }
        // Returns false even for SEND, so the keyboard's default handling of the action still runs
        // after the request starts.
        return false;
    }

    @Override
    protected void onDestroy() {
        try{

            editBadgeID=null;
            editSurnameChar=null;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Runs one lookup per send. Every outcome comes back from doInBackground as its return value,
     * and onPostExecute picks the branch by the result's type.
     */
    private class DetailsRetriever extends AsyncTask<Void,Void,Object>
    {
        private String badgeID;
        private String surnameLetters;
        private Date scanDate;
        private UUID scanID;

        public DetailsRetriever(String badgeID, String letters)
        {
            this.badgeID=badgeID;
            surnameLetters=letters;
        }

        @Override
        protected void onPreExecute() {
            //Show default progress dialog
            showDialog(DETAILS_RETRIEVER_DIALOG_ID);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result=null;
            // Created on the worker thread and read again in onPostExecute. AsyncTask makes these
            // field writes visible on the UI thread. The same scanDate and scanID are later stored
            // with the lead.
            scanDate=new Date();
            scanID=UUID.randomUUID();
            try{
                //Prepare the object and submit it to the server
                BadgeInfo bCard=new BadgeInfo();
                bCard.setBadgeID(badgeID);
                bCard.setLastNamePart(surnameLetters);
                bCard.setScanDate(scanDate);
                bCard.setScanID(scanID);

                result=CommonHelper.getCacheManager().submitLeadRequest(CommonHelper.CompanyID,
                        CommonHelper.getSelectedEvent().getEventID(),
                        CommonHelper.getSelectedEvent().getActivationCode().getActivationCode(), bCard,
                        CommonHelper.getSelectedEvent().
                                getActivationCode().getDeviceName());
            }
            //Catch IOExceptions if internet is not available, so the user can be asked to submit manually
            catch (IOException e) {
                result=e;
            }
            //Catch SubmissionFailedException from the server cache
            catch (MyFairCacheManager.SubmissionFailedException sfex)
            {
                result=sfex;
            }
            catch (Exception ex)
            {
                result=ex;
            }
            // This is null only when submitLeadRequest itself returns null. onPostExecute shows a
            // separate "Unable to perform operation" message for that case.
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            //Hide the progress dialog
            removeDialog(DETAILS_RETRIEVER_DIALOG_ID);
            if(result!=null)
            {
                if(result instanceof BCardInfo)
                {
                    //Save details from server to DB and show details of the lead
                    saveAndDisplay((BCardInfo)result, scanDate, scanID);

                    //Add metadata to queue
                    BadgeInfo bCard=new BadgeInfo();
                    Gson gson=GsonUtils.createGson();
                    String jsonObject=gson.toJson(bCard);

                    //Create a QueueItem
                    QueueItem item=new QueueItem(CommonHelper.CompanyID,jsonObject,50,
                            new Date(),null,14,true);

                    //Activate queue service if not already active and submit item to queue
                    if(isQueueActive())
                        CommonHelper.queueManager.addToQueue(item);
                }
                else if(result instanceof IOException)
                {
                    //Hide badgeID related inputs and show only name related inputs
                    badgeIdInputs.setVisibility(View.GONE);
                    nameInputs.setVisibility(View.VISIBLE);
                }
                else if(result instanceof MyFairCacheManager.SubmissionFailedException)
                   Toast.makeText(getApplicationContext(),
                           "Badge ID not found. Please try with a different badge ID and surname initial.",
                           Toast.LENGTH_LONG).
                           show();
                else
                    Toast.makeText(getApplicationContext(), "Unknown error. Please try again later.",
                            Toast.LENGTH_LONG).
                            show();
            }
            else
                Toast.makeText(getApplicationContext(), "Unable to perform operation. Please try again later.",
                        Toast.LENGTH_LONG).
                        show();
        }
    }
}
