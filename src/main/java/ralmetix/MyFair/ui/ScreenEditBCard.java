/*
 * Shows a business-card form and returns the edited BCardInfo to the caller as an activity result.
 * Unless it is launched for manual entry, onCreate fills the EditText fields from the card parcel
 * in the intent, and it finishes with RESULT_CANCELED when that parcel is missing. saveContact
 * either creates a new card for manual entry or reuses the loaded one, copies the trimmed field
 * text into it, and returns it with RESULT_OK; cancelEdit returns RESULT_CANCELED. From API 10 on,
 * the screen holds NFC foreground dispatch while resumed, so tags are delivered to this instance
 * through onNewIntent. onDestroy drops the field references and empties the root view.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.BCardInfo;

import java.util.UUID;

public class ScreenEditBCard extends Activity  {

	/**
	 * One key serves both ways: the card is read under it on launch, and saveContact puts the
	 * result under it.
	 */
	public static final String EXTRA_BCARD_INFO  = "EXTRA_BCARD_INFO";
	/**
	 * When true, no card is read from the intent and the form starts empty.
	 */
	public static final String EXTRA_MANUAL_ENTRY   = "EXTRA_MANUAL_ENTRY";
	/**
	 * Read in onCreate; in saveContact only isManualEntry decides whether a new card is created.
	 */
	public static final String EXTRA_DIRECT_EDIT   = "EXTRA_DIRECT_EDIT";
	
	/**
	 * The card being edited: it comes from the intent in the default mode or is created in
	 * saveContact for manual entry. applyChangesInBCard writes into this same object.
	 */
	private BCardInfo contactInfo;
    
    private EditText salutationField;
    private EditText firstnameField;
    private EditText middlenameField;
    private EditText lastnameField;
    private EditText suffixField;
    private EditText titleField;
    private EditText companyField;
    private EditText divisionField;
    private EditText address1Field;
    private EditText address2Field;
    private EditText address3Field;
    private EditText cityField;
    private EditText stateField;
    private EditText zipField;
    private EditText countryField;
    private EditText telCountryCodeField;
    private EditText phone1Field;
    private EditText phone2Field;
    private EditText faxField;
    private EditText emailField;
    private EditText URLField;
    
    private boolean isManualEntry;
    private boolean isDirectEdit;
	
    private PendingIntent nfcPendingIntent;
	/**
	 * Stays null below API 10 or when getDefaultAdapter finds no NFC hardware; onPause and
	 * onResume test it before use.
	 */
	private NfcAdapter nfcAdapter;
	
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
		 setContentView(R.layout.bcard_edit_screen);
		 super.onCreate(savedInstanceState);
			
		 	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
		 		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		 		
		 		// The PendingIntent reopens this same class with FLAG_ACTIVITY_SINGLE_TOP, so a
		 		// dispatched tag reaches the running instance through onNewIntent instead of
		 		// starting a new copy.
		 		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		 	}
		 	
		 	
		PackageInfo pInfo = null;
		try {
			pInfo = ScreenEditBCard.this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception exp){
		}
		
		String title = getString(R.string.app_name);
		CommonHelper.versionName = pInfo!=null? pInfo.versionName:"";
		this.setTitle(title +" "+ CommonHelper.versionName);
		
		// Kept so that onDestroy can remove all child views from the window's root.
		rootView = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
		 		
		this.salutationField = (EditText) findViewById(R.id.bCardSalutation);
		this.firstnameField = (EditText) findViewById(R.id.bCardFirstName);
		this.middlenameField = (EditText) findViewById(R.id.bCardMiddleName);
		this.lastnameField = (EditText) findViewById(R.id.bCardLastName);
		this.suffixField = (EditText) findViewById(R.id.bCardSuffix);
		this.titleField = (EditText) findViewById(R.id.bCardTitle);
		this.companyField = (EditText) findViewById(R.id.bCardCompany);
		this.divisionField = (EditText) findViewById(R.id.bCardDivision);
		this.address1Field = (EditText) findViewById(R.id.bCardAddress1);
		this.address2Field = (EditText) findViewById(R.id.bCardAddress2);
		this.address3Field = (EditText) findViewById(R.id.bCardAddress3);
		this.cityField = (EditText) findViewById(R.id.bCardCity);
		this.stateField = (EditText) findViewById(R.id.bCardState);
		this.zipField = (EditText) findViewById(R.id.bCardZip);
		this.countryField = (EditText) findViewById(R.id.bCardCountry);
		this.telCountryCodeField = (EditText) findViewById(R.id.bCardTelCountryCode);
		this.phone1Field = (EditText) findViewById(R.id.bCardPhone1);
		this.phone2Field = (EditText) findViewById(R.id.bCardPhone2);
		this.faxField = (EditText) findViewById(R.id.bCardFax);
		this.emailField = (EditText) findViewById(R.id.bCardEmail);
		this.URLField = (EditText) findViewById(R.id.bCardURL);
		 	
		isManualEntry   = getIntent().getBooleanExtra(EXTRA_MANUAL_ENTRY,false);
		isDirectEdit   = getIntent().getBooleanExtra(EXTRA_DIRECT_EDIT,false);
		
		
		// For manual entry, contactInfo stays null until saveContact creates it.
		if(!isManualEntry){
			this.contactInfo = getIntent().getParcelableExtra(EXTRA_BCARD_INFO);
			
			if(contactInfo!=null)
				applyBCardInfoOnForm(contactInfo);
			else {
				// With no card there is nothing to edit, so the screen closes as cancelled. finish
				// only schedules the close, so the toast shown after it still appears; it uses the
				// application context.
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
				
				Toast.makeText(getApplicationContext(), getString(R.string.BCARD_MISSING_MESSAGE), Toast.LENGTH_LONG).show();
			}
		}
		
        //try editing without prompt the keyboard when activity launches
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	 }

	/**
	 * Copies each card getter into its matching field, one to one; a null value shows as empty
	 * text.
	 */
	private void applyBCardInfoOnForm(BCardInfo contactInfo2) {
		this.salutationField.setText(contactInfo2.getSalutation());
		firstnameField.setText(contactInfo2.getFirstname());
		middlenameField.setText(contactInfo2.getMiddlename());
		this.lastnameField.setText(contactInfo2.getLastname());
		this.suffixField.setText(contactInfo2.getSuffix());
		this.titleField.setText(contactInfo2.getTitle());
		this.companyField.setText(contactInfo2.getCompany());
		this.divisionField.setText(contactInfo2.getDivision());
		this.address1Field.setText(contactInfo2.getAddress1());
		this.address2Field.setText(contactInfo2.getAddress2());
		this.address3Field.setText(contactInfo2.getAddress3());
		this.cityField.setText(contactInfo2.getCity());
		this.stateField.setText(contactInfo2.getState());
		this.zipField.setText(contactInfo2.getZip());
		this.countryField.setText(contactInfo2.getCountry());
		this.telCountryCodeField.setText(contactInfo2.getTelCountryCode());
		this.phone1Field.setText(contactInfo2.getPhone1());
		this.phone2Field.setText(contactInfo2.getPhone2());
		this.faxField.setText(contactInfo2.getFax());
		this.emailField.setText(contactInfo2.getEmail());
		this.URLField.setText(contactInfo2.getURL());
	}
	
	/**
	 * Works in the reverse direction of applyBCardInfoOnForm: each field's trimmed text replaces
	 * the card value, so " abc " is stored as "abc" and a cleared field stores "". Nothing happens
	 * when contactInfo is null, and an exception partway leaves the fields already copied in
	 * place.
	 */
	private void applyChangesInBCard(){
		try {
			if(this.contactInfo!=null){
				if(this.salutationField.getText()!=null)
					this.contactInfo.setSalutation(this.salutationField.getText().toString().trim());
				
				if(this.firstnameField.getText()!=null)
					this.contactInfo.setFirstname(this.firstnameField.getText().toString().trim());
				
				if(this.middlenameField.getText()!=null)
					this.contactInfo.setMiddlename(this.middlenameField.getText().toString().trim());
				
				if(this.lastnameField.getText()!=null)
					this.contactInfo.setLastname(this.lastnameField.getText().toString().trim());
				
				if(this.suffixField.getText()!=null)
					this.contactInfo.setSuffix(this.suffixField.getText().toString().trim());
				
				if(this.titleField.getText()!=null)
					this.contactInfo.setTitle(this.titleField.getText().toString().trim());
				
				if(this.companyField.getText()!=null)
					this.contactInfo.setCompany(this.companyField.getText().toString().trim());
				
				if(this.divisionField.getText()!=null)
					this.contactInfo.setDivision(this.divisionField.getText().toString().trim());
				
				if(this.address1Field.getText()!=null)
					this.contactInfo.setAddress1(this.address1Field.getText().toString().trim());
				
				if(this.address2Field.getText()!=null)
					this.contactInfo.setAddress2(this.address2Field.getText().toString().trim());
				
				if(this.address3Field.getText()!=null)
					this.contactInfo.setAddress3(this.address3Field.getText().toString().trim());
				
				if(this.cityField.getText()!=null)
					this.contactInfo.setCity(this.cityField.getText().toString().trim());
				
				if(this.stateField.getText()!=null)
					this.contactInfo.setState(this.stateField.getText().toString().trim());
				
				if(this.zipField.getText()!=null)
					this.contactInfo.setZip(this.zipField.getText().toString().trim());
				
				if(this.countryField.getText()!=null)
					this.contactInfo.setCountry(this.countryField.getText().toString().trim());
				
				if(this.telCountryCodeField.getText()!=null)
					this.contactInfo.setTelCountryCode(this.telCountryCodeField.getText().toString().trim());
				
				if(this.phone1Field.getText()!=null)
					this.contactInfo.setPhone1(this.phone1Field.getText().toString().trim());
				
				if(this.phone2Field.getText()!=null)
					this.contactInfo.setPhone2(this.phone2Field.getText().toString().trim());
				
				if(this.faxField.getText()!=null)
					this.contactInfo.setFax(this.faxField.getText().toString().trim());
				
				if(this.emailField.getText()!=null)
					this.contactInfo.setEmail(this.emailField.getText().toString().trim());
				
				if(this.URLField.getText()!=null)
					this.contactInfo.setURL(this.URLField.getText().toString().trim());
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	// To dismiss this activity
	public void cancelEdit(View view){
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}
	
	// Returns the edited card to the caller and dismisses this screen
	public void saveContact(View view){
		
		// Only manual entry builds a fresh card. Its event ID comes from the currently selected
		// event, and its chip value is a random UUID string, so each manually entered card gets a
		// distinct one. Direct edit and the default mode keep the card from the intent.
		if(isManualEntry || isDirectEdit){
			if(isManualEntry){
				contactInfo = new BCardInfo();
				contactInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
				contactInfo.setBCardChip(UUID.randomUUID().toString());
			}
		}
			// The form is copied in after any new card exists, so a manual entry returns the
			// values typed into the form.
			applyChangesInBCard();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra(EXTRA_BCARD_INFO, contactInfo);
			this.setResult(Activity.RESULT_OK,returnIntent);
			this.finish();
	}
	
	/**
	 * True only when both first and last name hold something besides whitespace; for example, "  "
	 * counts as empty. Any exception leaves the result false.
	 */
	private boolean checkRequiredFields(){
		boolean status = false;
		
		try {
			 if( !this.firstnameField.getText().toString().trim().equalsIgnoreCase("") &&
					 !this.lastnameField.getText().toString().trim().equalsIgnoreCase("")   )
				 status = true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return status;
	}
	 
	 
	    @Override
	    protected void onPause() {
	        // Dispatch is enabled in onResume and released here, so tags are routed to this screen
	        // only while it is in the foreground.
	        if(nfcAdapter != null)
	        	nfcAdapter.disableForegroundDispatch(this);
	        
	        super.onPause();
	    }
	 
	    @Override
	    protected void onResume() {
	        try {
	        	// Null filters and tech lists mean any discovered tag is dispatched to this
	        	// activity while it is resumed.
	        	if(nfcAdapter != null)
	        		nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
	 
	        	super.onResume();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	        
	    }
	    
	    @Override
	    protected void onNewIntent(Intent intent) {
	    	// Tags dispatched by NFC arrive here, but only the superclass handles them; the form
	    	// does not change.
	    	super.onNewIntent(intent);
	    }
	    
	    ViewGroup rootView;
	    
	    /**
	     * Back presses are ignored, so the screen closes only through cancelEdit, saveContact, or
	     * the missing-card path in onCreate.
	     */
	    @Override
	    public void onBackPressed() {
	        // do nothing
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	try {
	    		contactInfo = null;
                salutationField = null;
                firstnameField = null;
                middlenameField = null;
                lastnameField = null;
                suffixField = null;
                titleField = null;
                companyField = null;
                divisionField = null;
                address1Field = null;
                address2Field = null;
                address3Field = null;
                cityField = null;
                stateField = null;
                zipField = null;
                countryField = null;
                telCountryCodeField = null;
                phone1Field = null;
                phone2Field = null;
                faxField = null;
                emailField = null;
                URLField = null;
                
	    		if(rootView!=null){
	    			// Detaches the form's views from the root before the reference to it is
	    			// dropped.
	    			rootView.removeAllViews();
	    			rootView = null;
	    		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
	    	
	    	System.gc();
	    	super.onDestroy();
	    }
	 
	 
	
}
