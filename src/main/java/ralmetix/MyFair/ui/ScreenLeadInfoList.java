/*
 * Shows the scanned leads for the selected event and turns NFC badge scans into new leads.
 * FetchDataTask loads the event's stored leads from the ORMLite DAO, newest first, and the radio
 * group filters them through the adapter. An NFC intent goes through
 * onForegroundNFCIntentDiscovered, which picks a scan mode. handleScannedData then checks the
 * badge against the event and its dates and opens ScreenContactInformation for a result. Edited or
 * new leads come back through onActivityResult or the ACTION_NEW_SCAN broadcast and are patched
 * into the list in place. Printer menu items follow the printing preferences and the printer
 * references held in CommonHelper.
 */
package ralmetix.MyFair.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.BaseNFCListActivity;
import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.AndroidHelper.nfc.VCardRecord;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.IParentActivityListener;
import ralmetix.MyFair.R;
import ralmetix.MyFair.adapters.LeadInfoAdapter;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.TagInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ScreenLeadInfoList extends BaseNFCListActivity implements
		IParentActivityListener {
	/**
	 * Extra key for a newly saved lead, read from both activity results and the new-scan
	 * broadcast.
	 */
	public static final String EXTRA_NEW_LEAD_INFO = "EXTRA_NEW_LEAD_INFO";
	/**
	 * Extra key for an edited card; its scan ID is matched against lead IDs in updateLeadList.
	 */
	public static final String EXTRA_EDITED_BCARD = "EXTRA_EDITED_BCARD";
	/**
	 * Request code for every launch of ScreenContactInformation from this screen, whether from a
	 * list tap or from a scan.
	 */
	public static final int REQUEST_SHOW_BCARD_INFO = 0x00005;
	public static final int DIALOG_ID_GET_BCARD = 0x0000b;
	/**
	 * Filter selector; afterCreate assigns it, so it is null until then.
	 */
	private android.widget.RadioGroup leadFilters;
	private ViewGroup rootView;

	/**
	 * Radio button ID of the last real selection, so onActivityResult can reapply the same filter.
	 */
	private int lastChecked = 0;

	/**
	 * Registered in afterCreate and unregistered in onDestroy; the new-lead extra is read whatever
	 * the intent's action, and both helpers ignore a missing extra.
	 */
	private final BroadcastReceiver newScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(
						"ralmetix.MyFair.ACTION_NEW_SCAN")) {
					updateLeadList((BCardInfo) intent
							.getParcelableExtra(EXTRA_EDITED_BCARD));
				}
				addLeadToList((LeadInfo) intent
						.getParcelableExtra(EXTRA_NEW_LEAD_INFO));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * A count of 0 gives "Scanned Badges"; a count of 12 gives "Scanned Badges : 12".
	 */
	private void setBCardsCount(int count) {
		try {
			String countStr = count > 0 ? " : " + String.valueOf(count) : "";
			((android.widget.TextView) findViewById(R.id.headerText))
					.setText("Scanned Badges" + countStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			LeadInfo result = ((LeadInfoAdapter) getListAdapter())
					.getItem(position);
			if (result != null) {
				// Copies the lead's ID and scan date into its card so the contact screen can send
				// back a card whose scan ID updateLeadList can match to this row.
				BCardInfo bCardFound = result.getBCardInfo();
				bCardFound.setScanID(result.getID());
				bCardFound.setScanDate(result.getScanDate());
				Intent i = new Intent(getApplicationContext(),
						ScreenContactInformation.class);
				i.putExtra("EXTRA_SCANNED_BCARD_INFO", bCardFound);
				i.putExtra("EXTRA_VIEW_SCANNED", true);
				// A lead with no first or last name but with a photo file is opened in photo-only
				// mode.
				if (result.getFirstName() == null
						&& result.getLastName() == null
						&& result.getPhotoFilename() != null)
					i.putExtra("EXTRA_PHOTO_ONLY", true);
				startActivityForResult(i, REQUEST_SHOW_BCARD_INFO);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_GET_BCARD:
			dialog = DisplayablesHelper.createProgressDialog(this,
					"Please wait...", "Fetching BCard details", true);
			break;
		// Dialog for entering a Bluetooth printer address.
		case 0x002c:
			AlertDialog.Builder macAddressBuilder = new AlertDialog.Builder(
					this);
			View viewAddress = View.inflate(this, R.layout.dialogedititem, null);
			final EditText editAddress = (EditText) viewAddress
					.findViewById(R.id.editDialogField);
			macAddressBuilder.setView(viewAddress);
			macAddressBuilder
					.setIcon(android.R.drawable.ic_input_add)
					.setTitle("Printer Address")
					.setMessage("Add a bluetooth printer MAC address");
			macAddressBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// A non-empty address is saved to preferences, read back and given
								// to the shared printer, which then opens its connection; an empty
								// entry only shows a toast.
								if (!editAddress.getText().toString()
										.equalsIgnoreCase("")) {
									PreferenceHelper.editPreference(
											getApplicationContext(),
											"printerAddress", editAddress
													.getText().toString());
									removeDialog(0x002c);
									CommonHelper
											.getBluetoothPrinter()
											.setAddress(
													PreferenceHelper
															.getPreferenceStringValue(
																	getApplicationContext(),
																	"printerAddress"));
									CommonHelper
											.getBluetoothPrinter()
											.OpenBTConnection(true);
								} else
									Toast.makeText(getApplicationContext(),
											"You have not defined a MAC address.",
											Toast.LENGTH_LONG).show();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							removeDialog(0x002c);
						}

					});
			dialog = macAddressBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = new MenuInflater(getApplicationContext());
		mi.inflate(R.menu.leads_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// Three states: printing disabled hides both items; a connected printer shows only
			// disconnect; otherwise disconnect is hidden, and connect is shown only if a non-empty
			// address is saved, or else keeps its current visibility.
			if (PreferenceHelper.getPreferenceBooleanValue(
					getApplicationContext(), "enablePrinting")) {
				if (CommonHelper.getConnectedPrinter() != null) {
					// hide connect and show disconnect
					menu.findItem(R.id.menu_connect_printer).setVisible(false);
					menu.findItem(R.id.menu_disconnect_printer).setVisible(true);
				} else {
					// hide disconnect, show connect if an address is set
					menu.findItem(R.id.menu_disconnect_printer)
							.setVisible(false);
					String printerAddr = PreferenceHelper
							.getPreferenceStringValue(getApplicationContext(),
									"printerAddress");
					if (printerAddr != null
							&& !printerAddr.equalsIgnoreCase(""))
						menu.findItem(R.id.menu_connect_printer).setVisible(
								true);
				}
			} else {
				// hide both
				menu.findItem(R.id.menu_connect_printer).setVisible(false);
				menu.findItem(R.id.menu_disconnect_printer).setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean returnVal;
		switch (item.getItemId()) {
		case R.id.menu_connect_printer:
			// Connecting is only requested by broadcast; whatever receives it opens the
			// connection.
			sendBroadcast(new Intent("ralmetix.MyFair.ACTION_PRINTER_CONNECTION_REQUEST"));
			returnVal = true;
			break;
		case R.id.menu_disconnect_printer:
			disconnectPrinter();
			returnVal = true;
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}

	/**
	 * Stops and closes the shared printer, then clears both shared references so
	 * onPrepareOptionsMenu offers connect again; an exception skips the steps after it.
	 */
	private void disconnectPrinter() {
		try {
			CommonHelper.getBluetoothPrinter().quit();
			CommonHelper.getBluetoothPrinter().CloseBTConnection();
			CommonHelper.setBluetoothPrinter(null);
			CommonHelper.setConnectedPrinter(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SHOW_BCARD_INFO:
			try {
				// An edited card is applied only on RESULT_OK, but a new lead is taken from any
				// returned intent.
				if (resultCode == RESULT_OK && data != null) {
					updateLeadList((BCardInfo) data
							.getParcelableExtra(EXTRA_EDITED_BCARD));
				}
				if (data != null) {
					addLeadToList((LeadInfo) data
							.getParcelableExtra(EXTRA_NEW_LEAD_INFO));
					// clearCheck then check makes the group report a change even when lastChecked
					// was already selected, so the adapter filter runs again and the inserted lead
					// is filtered like the rest.
					leadFilters.clearCheck();
					leadFilters.check(lastChecked);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scans every adapter row and copies the six contact fields into each lead whose ID equals the
	 * card's scan ID; the adapter is notified once after the loop.
	 */
	private void updateLeadList(BCardInfo bCardInfo) {
		try {
			if (bCardInfo != null) {
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					LeadInfo lead = ((LeadInfo) getListAdapter().getItem(i));
					if (lead.getID().equals(bCardInfo.getScanID())) {
						lead.setFirstName(bCardInfo.getFirstname());
						lead.setLastName(bCardInfo.getLastname());
						lead.setSalutation(bCardInfo.getSalutation());
						lead.setTitle(bCardInfo.getTitle());
						lead.setCompany(bCardInfo.getCompany());
						lead.setEmail(bCardInfo.getEmail());
					}
				}
				((LeadInfoAdapter) getListAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addLeadToList(LeadInfo newLead) {
		if (newLead != null) {
			try {
				((LeadInfoAdapter) getListAdapter()).insert(newLead, 0);
				((LeadInfoAdapter) getListAdapter()).notifyDataSetChanged();
				setBCardsCount(getListAdapter().getCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Drops the adapter and the saved root view's children before the receiver is
			// unregistered; if unregistering throws, the exception is only printed.
			setListAdapter(null);
			if (rootView != null) {
				rootView.removeAllViews();
				rootView = null;
			}
			unregisterReceiver(newScanReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onOtherIntentDiscovered(Intent intent) {
	}

	@Override
	protected void onForegroundNFCIntentDiscovered(Intent intent,
			NdefMessage[] messages) {
		// Scanning is gated by the enableScan preference; when it is off, only the
		// deactivated-event toast is shown.
		if (PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(),
				"enableScan")) {
			Tag t = null;
			Person p = null;
			NdefMessage[] messagesArray = null;
			NFCHelper.BCardHelper.ReadResult readResult = null;
			// Scan modes passed to handleScannedData: 0 empty tag, 1 card data read from NDEF or a
			// 1k tag, 2 vCard, 3 FIRA card person; -1 means nothing was read.
			int selectScanMode = -1;
			try {
				if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
					t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				}
				Parcelable[] rawMsgs = intent
						.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				if (rawMsgs != null && rawMsgs.length > 0) {
					messagesArray = new NdefMessage[rawMsgs.length];
					// Parcelable[] cannot be cast to NdefMessage[], so the elements are copied
					// into a typed array.
					System.arraycopy(rawMsgs, 0, messagesArray, 0,
							messagesArray.length);
					// Card data in NDEF is read with the selected event's decryption key.
					readResult = NFCHelper.BCardHelper.readNdef(
							CommonHelper.getSelectedEvent().getDecryptionKey(),
							messagesArray);
					if (readResult.isReadDone())
						selectScanMode = 1;
					else {
						// the last vCard record found wins
						for (NdefMessage message : messagesArray) {
							NdefRecord[] records = message.getRecords();
							if (records != null && records.length > 0) {
								String recType = new String(records[0].getType());
								if (recType.equalsIgnoreCase("text/x-vCard")) {
									readResult = new NFCHelper.BCardHelper.ReadResult(
											true, new String(records[0]
													.getPayload(), "UTF-8"));
									selectScanMode = 2;
								}
							}
						}
					}
				} else {
					// no NDEF content: try a FIRA card first, then a raw 1k tag
					p = NFCHelper.BCardHelper.ReadFIRACardData(t,
							CommonHelper.toHexRepresentationBytes(PreferenceHelper
									.getPreferenceStringValue(
											getApplicationContext(),
											"firaReadKey")));
					if (p != null) {
						selectScanMode = 3;
						handleScannedData(new BCardInfo(), null,
								NFCHelper.parseTagCode(intent),
								CommonHelper.getTagInfo(t), selectScanMode, p);
						return;
					}
					if (t != null) {
						// Falls back to reading a raw 1k tag with the fixed B key; this needs the
						// tag object, so an intent with no tag skips it.
						readResult = NFCHelper.BCardHelper.read1kTag(t, null,
								CommonHelper.B_KEY_BYTES);
						if (readResult.isReadDone())
							selectScanMode = 1;
					}
				}
				// Modes 1 and 2 continue here once the read reports done.
				if (readResult != null && readResult.isReadDone()) {
					handleScannedData(new BCardInfo(), readResult,
							NFCHelper.parseTagCode(intent),
							CommonHelper.getTagInfo(t), selectScanMode, p);
					return;
				}
				if (t == null)
					return;
				// NDEF content that could not be read as a card gets one FIRA attempt on the same
				// tag; the method ends here whether or not that attempt succeeds.
				if (messagesArray != null && messagesArray.length > 0) {
					p = NFCHelper.BCardHelper.ReadFIRACardData(t,
							CommonHelper.toHexRepresentationBytes(PreferenceHelper
									.getPreferenceStringValue(
											getApplicationContext(),
											"firaReadKey")));
					if (p != null) {
						selectScanMode = 3;
						handleScannedData(new BCardInfo(), null,
								NFCHelper.parseTagCode(intent),
								CommonHelper.getTagInfo(t), selectScanMode, p);
					}
					return;
				}
				// What remains is a tag with no readable content; unless allowEmptyTagScan is set,
				// it is rejected with a toast.
				if (!PreferenceHelper.getPreferenceBooleanValue(
						getApplicationContext(), "allowEmptyTagScan")) {
					Toast.makeText(getApplicationContext(),
							"Empty tag read", Toast.LENGTH_LONG).show();
					return;
				}
				// empty tag accepted as an anonymous scan
				p = new Person();
				p.setFirstName("");
				p.setLastName("");
				readResult.setReadDone(true);
				selectScanMode = 0;
				handleScannedData(new BCardInfo(), null,
						NFCHelper.parseTagCode(intent),
						CommonHelper.getTagInfo(t), selectScanMode, p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.DEACTIVATED_EVENT_MESSAGE),
					Toast.LENGTH_LONG).show();
		}
	}

	private void handleScannedData(BCardInfo bCardInfo,
			NFCHelper.BCardHelper.ReadResult readResult, String tagCode,
			TagInfo tagInfo, int selectScanMode, Person p) {
		try {
			// Mode 1 sets no event ID here, so the comparison below uses whatever Parse left in
			// bCardInfo; the other modes stamp the selected event's ID.
			switch (selectScanMode) {
			case 1:
				bCardInfo.Parse(readResult.getReadResult());
				break;
			case 2:
				bCardInfo.fromPerson(VCardRecord.parse(readResult
						.getReadResult().getBytes()));
				bCardInfo.setEventID(CommonHelper.getSelectedEvent()
						.getEventID());
				break;
			case 0:
			case 3:
				bCardInfo.fromPerson(p);
				bCardInfo.setEventID(CommonHelper.getSelectedEvent()
						.getEventID());
				break;
			default:
				break;
			}
			// The event match is skipped when allowAllBadges is set. The date check blocks a scan
			// only when openCalendarScans is off, the event has no subscription and today is
			// outside its valid dates.
			if (!PreferenceHelper.getPreferenceBooleanValue(
					getApplicationContext(), "allowAllBadges")
					&& !bCardInfo.getEventID().equalsIgnoreCase(
							CommonHelper.getSelectedEvent().getEventID()))
				Toast.makeText(
						getApplicationContext(),
						"Incompatibility between read badge and current event.",
						Toast.LENGTH_LONG).show();
			else if (!PreferenceHelper.getPreferenceBooleanValue(
					getApplicationContext(), "openCalendarScans")
					&& (CommonHelper.getSelectedEvent().getSubscription() == null && !CommonHelper
							.getSelectedEvent().isWithinValidDates()))
				Toast.makeText(getApplicationContext(),
						"Scans before or after the event are not allowed.",
						Toast.LENGTH_LONG).show();
			else {
				// A blank chip ID becomes the scanned tag code when the card already holds a
				// non-blank tag code, and a random UUID otherwise.
				if (bCardInfo.getBCardChip() == null
						|| StringUtils.isBlank(bCardInfo.getBCardChip())
						|| StringUtils.isBlank(bCardInfo.getBCardChip().trim()))
					if (bCardInfo.getTagCode() != null
							&& !StringUtils.isBlank(bCardInfo.getTagCode())
							&& !StringUtils.isBlank(bCardInfo.getTagCode()
									.trim()))
						bCardInfo.setBCardChip(tagCode);
					else
						bCardInfo.setBCardChip(UUID.randomUUID().toString());
				// A blank event ID is taken from the selected event, or set to "0" if no event is
				// selected.
				if (bCardInfo.getEventID() == null
						|| StringUtils.isBlank(bCardInfo.getEventID())
						|| StringUtils.isBlank(bCardInfo.getEventID().trim()))
					if (CommonHelper.getSelectedEvent() != null) {
						String eventID = CommonHelper.getSelectedEvent().getEventID();
						bCardInfo.setEventID(eventID);
					} else
						bCardInfo.setEventID("0");
				bCardInfo.setTagCode(tagCode);
				bCardInfo.setScanDate(new Date());
				// Card data is kept only for modes with a read result; the FIRA and empty-tag
				// modes store null.
				bCardInfo.setCardData(readResult != null ? readResult
						.getReadResult() : null);
				bCardInfo.setProcessed(true);
				Intent i = new Intent(this, ScreenContactInformation.class);
				i.putExtra("EXTRA_SCANNED_BCARD_INFO", bCardInfo);
				i.putExtra("EXTRA_SCANNED_TAG_INFO", tagInfo);
				startActivityForResult(i, REQUEST_SHOW_BCARD_INFO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEventSelected(EventInfo event) {
	}

	@Override
	public void onMultipleActivatedEvents() {
	}

	@Override
	public void onCameraScannerSelected() {
	}

	@Override
	public void onDeviceNameRequired() {
	}

	@Override
	public void onLoaded() {
	}

	/**
	 * At zero it swaps the loading indicator for the no-items text; a positive count changes only
	 * the header.
	 */
	@Override
	public void onListUpdated(int listCount) {
		setBCardsCount(listCount);
		if (listCount < 1) {
			findViewById(R.id.loadingIndicator).setVisibility(android.view.View.GONE);
			findViewById(R.id.txtNoItems).setVisibility(android.view.View.VISIBLE);
		}
	}

	@Override
	protected void beforePause() {
	}

	@Override
	protected void afterPause() {
	}

	@Override
	protected void beforeResume() {
	}

	@Override
	protected void afterResume() {
	}

	@Override
	protected void beforeCreate(Bundle savedInstanceState) {
		// afterCreate and the other methods look up their views in this layout.
		setContentView(R.layout.screen_lead_info);
	}

	@Override
	protected void afterCreate(Bundle savedInstanceState) {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			// version name falls back to an empty string
		}
		String title = getString(R.string.app_name);
		// If the package lookup fails, the version name is empty and the title is the app name
		// with a trailing space.
		CommonHelper.versionName = pInfo != null ? pInfo.versionName : "";
		title += " " + CommonHelper.versionName;
		setTitle(title);
		// Kept so onDestroy can remove all views from the window's root.
		rootView = (ViewGroup) findViewById(android.R.id.content)
				.getRootView();
		leadFilters = ((android.widget.RadioGroup) findViewById(R.id.leadFilters));
		leadFilters
				.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(android.widget.RadioGroup group,
							int checkedId) {
						try {
							switch (checkedId) {
							case R.id.radioAll:
								// Each button passes its own constraint string to the adapter
								// filter: "-1" for all, "0" for by device, "1" for by tag. The
								// selected button's text turns white and the other two turn gray.
								if (getListAdapter() != null)
									((LeadInfoAdapter) getListAdapter())
											.getFilter().filter(
													String.valueOf(-1));
								((android.widget.RadioButton) findViewById(R.id.radioAll)).setTextColor(getResources().getColor(R.color.white));
								((android.widget.RadioButton) findViewById(R.id.radioByBTag)).setTextColor(getResources().getColor(R.color.disabled_gray));
								((android.widget.RadioButton) findViewById(R.id.radioByDevice)).setTextColor(getResources().getColor(R.color.disabled_gray));
								break;
							case R.id.radioByDevice:
								if (getListAdapter() != null)
									((LeadInfoAdapter) getListAdapter())
											.getFilter().filter(String.valueOf(0));
								((android.widget.RadioButton) findViewById(R.id.radioAll)).setTextColor(getResources().getColor(R.color.disabled_gray));
								((android.widget.RadioButton) findViewById(R.id.radioByBTag)).setTextColor(getResources().getColor(R.color.disabled_gray));
								((android.widget.RadioButton) findViewById(R.id.radioByDevice)).setTextColor(getResources().getColor(R.color.white));

								break;
							case R.id.radioByBTag:
								if (getListAdapter() != null)
									((LeadInfoAdapter) getListAdapter())
											.getFilter().filter(String.valueOf(1));
								((android.widget.RadioButton) findViewById(R.id.radioAll)).setTextColor(getResources().getColor(R.color.disabled_gray));
								((android.widget.RadioButton) findViewById(R.id.radioByBTag)).setTextColor(getResources().getColor(R.color.white));
								((android.widget.RadioButton) findViewById(R.id.radioByDevice)).setTextColor(getResources().getColor(R.color.disabled_gray));
								break;
							default:
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// clearCheck reports -1, which must not overwrite the selection to be
						// restored.
						if (checkedId > -1)
							lastChecked = checkedId;
					}
				});
		// The receiver is registered before the load starts, and onDestroy unregisters it.
		registerReceiver(newScanReceiver, new IntentFilter("ralmetix.MyFair.ACTION_NEW_SCAN"));
		new FetchDataTask().execute(new Void[] { null });
	}

	/**
	 * Shows a progress dialog while the lead's card is read in the background. The lead's ID is
	 * copied into the card as its scan ID, and the card is then opened in view mode; the dialog is
	 * removed even when no card is found.
	 */
	private class FetchBCardInfo extends
			AsyncTask<LeadInfo, Integer, BCardInfo> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_ID_GET_BCARD);
			super.onPreExecute();
		}

		@Override
		protected BCardInfo doInBackground(LeadInfo... params) {
			BCardInfo bCardFound = null;
			try {
				bCardFound = params[0].getBCardInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bCardFound != null)
				bCardFound.setScanID(params[0].getID());
			return bCardFound;
		}

		@Override
		protected void onPostExecute(BCardInfo result) {
			if (result != null) {
				Intent i = new Intent(getApplicationContext(),
						ScreenContactInformation.class);
				i.putExtra("EXTRA_SCANNED_BCARD_INFO", result);
				i.putExtra("EXTRA_VIEW_SCANNED", true);
				startActivityForResult(i, REQUEST_SHOW_BCARD_INFO);
			}
			removeDialog(DIALOG_ID_GET_BCARD);
			super.onPostExecute(result);
		}
	}

	private class FetchDataTask extends
			AsyncTask<Void, Integer, LeadInfo[]> {

		@Override
		protected LeadInfo[] doInBackground(Void... params) {
			LeadInfo[] iterator = null;

			try {
				// Selects only leads whose EventID equals the selected event, newest scanDate
				// first; any failure returns null, which onPostExecute treats as an empty list.
				Dao<LeadInfo, UUID> dao = CommonHelper.getDBManager(
						getApplicationContext()).getLeadInfoDao();
				iterator = dao
						.query(dao
								.queryBuilder()
								.orderBy("scanDate", false)
								.where()
								.eq("EventID",
										CommonHelper.getSelectedEvent()
												.getEventID()).prepare())
						.toArray(new LeadInfo[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return iterator;
		}

		@Override
		protected void onPostExecute(LeadInfo[] result) {
			if (result != null && result.length > 0) {
				setListAdapter(new LeadInfoAdapter(
						getApplicationContext(),
						new ArrayList<LeadInfo>(Arrays.asList(result)), ScreenLeadInfoList.this));
				// Checking the device filter fires the radio listener, which filters the new
				// adapter with "0" and records the choice in lastChecked.
				leadFilters.check(R.id.radioByDevice);
			} else {
				// An empty adapter is still set, so later scans can be inserted into it.
				setListAdapter(new LeadInfoAdapter(getApplicationContext(), new ArrayList<LeadInfo>(), ScreenLeadInfoList.this));
				findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
				findViewById(R.id.txtNoItems).setVisibility(View.VISIBLE);
			}
			setBCardsCount(result != null ? result.length : 0);
			super.onPostExecute(result);
		}

	}

	/**
	 * Behaves like the back button.
	 */
	public void done(View v) {
		onBackPressed();
	}
}
