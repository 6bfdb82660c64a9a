/*
 * Shows content items from the local database as a list with header rows, and opens a tapped item
 * in an external viewer. When started with a contact extra, it lets the user select items and
 * queue them for sending to that contact. Selection state is shared by the click handlers,
 * selectAllItems, clearSelections and deleteSelected: the inSelectionMode flag, the
 * selectedPositions vector and each ContentInfo's selected flag. refreshContent starts a
 * ContentRetriever and spins an icon. An ACTION_CONTENT_UPDATED broadcast reloads the list and
 * stops that spin; its receiver is registered in onCreate and unregistered in onDestroy.
 */
package ralmetix.MyFair.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.ContentRetriever;
import ralmetix.MyFair.R;
import ralmetix.MyFair.adapters.ContentInfoAdapter;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.ContentCategory;
import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.model.LeadContentInfo;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.MyFair.widgets.ContentView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.time.DateUtils;

public class ScreenContentListing extends ListActivity {

	private LinearLayout itemCountLayout;
	private TextView txtSelectionCount, txtEmptyMessage;
	private ImageView imgSelectAll, imgDeleteSelected, imgRefreshBar, imgMenu, imgMenuRefresh, imgHelp, imgSendContent;
	/**
	 * Holds item rows with header rows between them; the adapter is built from this same list, so
	 * adapter positions and list indexes match.
	 */
	private List<ContentInfo> contentItems;
	/**
	 * Adapter positions of the selected rows, kept alongside each item's own selected flag.
	 */
	private Vector<Integer> selectedPositions;
	private RelativeLayout actionLayout;
	/**
	 * While true, a tap toggles an item's selection instead of opening it.
	 */
	private boolean inSelectionMode = false;
	private BCardInfo contact;

	/**
	 * Intent extra holding a parcelable BCardInfo; when it is present, long-press selection, the
	 * help icon and sending are enabled.
	 */
	public static final String EXTRA_CONTACT_INFO = "EXTRA_CONTACT_INFO";
	/**
	 * Broadcast action that makes this screen reload its list from the database.
	 */
	public static final String ACTION_CONTENT_UPDATED = "ACTION_CONTENT_UPDATED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_content);

		// Null when the screen is launched without the extra, which leaves the list view-only.
		contact = getIntent().getParcelableExtra(EXTRA_CONTACT_INFO);

		itemCountLayout = (LinearLayout) findViewById(R.id.itemCountLayout);
		txtSelectionCount = (TextView) findViewById(R.id.txtSelectCount);
		txtEmptyMessage = (TextView) findViewById(R.id.txtEmptyMessage);
		actionLayout = (RelativeLayout) findViewById(R.id.actionLayout);
		imgSelectAll = (ImageView) findViewById(R.id.imgSelectAll);
		imgDeleteSelected = (ImageView) findViewById(R.id.imgDeleteSelected);
		imgRefreshBar = (ImageView) findViewById(R.id.imgRefreshBar);
		imgSendContent = (ImageView) findViewById(R.id.imgSendContent);
		imgMenuRefresh = (ImageView) findViewById(R.id.imgMenuRefresh);
		imgHelp = (ImageView) findViewById(R.id.imgHelp);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ContentInfo cInfo = null;
					cInfo = (ContentInfo) parent.getAdapter().getItem(position);
					// Header rows ignore taps in both modes.
					if (!cInfo.isHeader()) {
						if (inSelectionMode) {
							ContentView cView = (ContentView) view;
							cInfo.setSelected(!cInfo.isSelected());
							cView.setSelected(cInfo.isSelected());
							((ContentInfoAdapter) parent.getAdapter()).notifyDataSetChanged();
							// removeElement takes an Object, so the boxed position is removed by
							// value, not used as an index.
							if (cInfo.isSelected())
								selectedPositions.add(position);
							else
								selectedPositions.removeElement(position);
							txtSelectionCount.setText(String.valueOf(selectedPositions.size()));
							// Deselecting the last item leaves selection mode and brings back the
							// refresh button.
							if (selectedPositions.size() < 1) {
								itemCountLayout.setVisibility(View.GONE);
								showActionLayout(false);
								imgSelectAll.setVisibility(View.GONE);
								imgDeleteSelected.setVisibility(View.GONE);
								imgSendContent.setVisibility(View.GONE);
								imgRefreshBar.setVisibility(View.VISIBLE);
								inSelectionMode = false;
							}
						} else {
							Intent openContentIntent = null;
							// Type 1 items are opened as local files. The MIME type comes from the
							// text after the last dot, so "brochure.pdf" gives "pdf"; a name with
							// no dot gives lastIndexOf -1, and the whole name is used as the
							// extension. All other types open their content URL.
							if (cInfo.getContentItemTypeID() == 1) {
								String extension = cInfo.getFilePath().substring(
										cInfo.getFilePath().lastIndexOf(".") + 1);
								MimeTypeMap map1 = MimeTypeMap.getSingleton();
								String type = map1.getMimeTypeFromExtension(extension);
								openContentIntent = new Intent(Intent.ACTION_VIEW);
								openContentIntent.setDataAndType(Uri.fromFile(new File(cInfo.getFilePath())), type);
							} else {
								openContentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cInfo.getContentUrl()));
							}
							if (openContentIntent != null)
								startActivity(openContentIntent);
						}
					}
				} catch (ActivityNotFoundException notFound) {
					// startActivity throws this when no installed app handles the intent.
					Toast.makeText(getApplicationContext(),
							"Unable to find an installed application to handle this file type.", Toast.LENGTH_LONG)
							.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Long-press selection is wired up only when a contact was passed in.
		if (contact != null) {
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					boolean result = false;
					try {
						// A long press during selection mode does nothing and returns false.
						// Returning true after entering selection mode marks the press as handled.
						if (!inSelectionMode) {
							ContentInfo cInfo = (ContentInfo) parent.getAdapter().getItem(position);
							if (!cInfo.isHeader()) {
								ContentView cView = (ContentView) view;
								cView.setSelected(true);
								cInfo.setSelected(true);
								selectedPositions.add(position);
								inSelectionMode = true;
								itemCountLayout.setVisibility(View.VISIBLE);
								showActionLayout(true);
								txtSelectionCount.setText(String.valueOf(selectedPositions.size()));
								imgSelectAll.setVisibility(View.VISIBLE);
								imgDeleteSelected.setVisibility(View.VISIBLE);
								imgRefreshBar.clearAnimation();
								imgRefreshBar.setVisibility(View.GONE);
								if (contact != null)
									imgSendContent.setVisibility(View.VISIBLE);
								((ContentInfoAdapter) parent.getAdapter()).notifyDataSetChanged();
								result = true;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return result;
				}
			});
		}

		// Registered before the first load so a refresh finishing later still updates this screen.
		registerReceiver(contentUpdateReceiver, new IntentFilter(ACTION_CONTENT_UPDATED));
		if (contact != null)
			imgHelp.setVisibility(View.VISIBLE);
		// With a contact, passing true opens the screen straight into selection mode, with a count
		// of zero.
		initialiseData(true);
	}

	/**
	 * Reloads the categorised content from the database, replaces the adapter and resets
	 * selectedPositions. inSelectionMode is set only when selectFirst is true, a contact exists
	 * and the list is not empty; otherwise it is left as it was.
	 */
	private void initialiseData(boolean selectFirst) {
		try {
			selectedPositions = new Vector<Integer>();
			contentItems = CommonHelper.getDBManager(getApplicationContext()).getDBCategorisedContent();
			// When the list is empty, the adapter is removed and only the empty message is shown.
			if (contentItems != null && contentItems.size() > 0) {
				setListAdapter(new ContentInfoAdapter(getApplicationContext(), contentItems));
				txtEmptyMessage.setVisibility(View.GONE);
			} else {
				setListAdapter(null);
				txtEmptyMessage.setVisibility(View.VISIBLE);
			}
			if (selectFirst && contact != null) {
				if (contentItems != null && contentItems.size() > 0) {
					inSelectionMode = true;
					itemCountLayout.setVisibility(View.VISIBLE);
					showActionLayout(true);
					txtSelectionCount.setText(String.valueOf(selectedPositions.size()));
					imgSelectAll.setVisibility(View.VISIBLE);
					imgDeleteSelected.setVisibility(View.VISIBLE);
					imgRefreshBar.clearAnimation();
					imgRefreshBar.setVisibility(View.GONE);
					imgSendContent.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For each selected position, deletes the item row, its ContentCategory rows matched by
	 * ContentID, and its file if present. Each item has its own try, so one failure does not stop
	 * the rest.
	 */
	public void deleteSelected(View v) {
		try {
			if (selectedPositions != null && selectedPositions.size() > 0) {
				for (Integer position : selectedPositions) {
					try {
						CommonHelper.getDBManager(getApplicationContext()).getContentInfoDao()
								.delete(contentItems.get(position));
						List<ContentCategory> cats = CommonHelper.getDBManager(getApplicationContext())
								.getContentCategoryDao().queryBuilder().where()
								.eq("ContentID", contentItems.get(position).getContentID()).query();
						if (cats != null && cats.size() > 0)
							CommonHelper.getDBManager(getApplicationContext()).getContentCategoryDao().delete(cats);

						File file = new File(contentItems.get(position).getFilePath());
						if (file.exists())
							file.delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Items are removed from the back by their selected flag so earlier removals don't
				// shift later indexes. For example, removing index 1 first would move the old
				// index 3 to index 2.
				for (int i = contentItems.size() - 1; i >= 0; i--) {
					if (contentItems.get(i).isSelected())
						contentItems.remove(i);
				}
				// Rebuilds the adapter from the trimmed list and leaves selection mode.
				clearSelections(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void refreshContent(View v) {
		Toast.makeText(getApplicationContext(), "Refreshing content...", Toast.LENGTH_SHORT).show();
		// The spin is stopped by contentUpdateReceiver when the update broadcast arrives.
		rotateRefreshImage();
		new ContentRetriever(getApplicationContext(), true).execute();
	}

	/**
	 * Marks every non-header row as selected and records its index. indexOf returns the first
	 * equal element, so items that compare equal would record the same index.
	 */
	public void selectAllItems(View v) {
		try {
			selectedPositions.removeAllElements();
			for (ContentInfo cInfo : contentItems) {
				if (!cInfo.isHeader()) {
					cInfo.setSelected(true);
					selectedPositions.add(contentItems.indexOf(cInfo));
				}
			}
			// A new adapter is set instead of notifying the old one, which redraws every row with
			// its new flag.
			setListAdapter(new ContentInfoAdapter(getApplicationContext(), contentItems));
			txtSelectionCount.setText(String.valueOf(selectedPositions.size()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears every item's flag, rebuilds the adapter, hides the selection controls and leaves
	 * selection mode. It is also used after delete and send, and as the back action.
	 */
	public void clearSelections(View v) {
		try {
			if (contentItems != null && contentItems.size() > 0) {
				for (ContentInfo cInfo : contentItems)
					cInfo.setSelected(false);
				txtEmptyMessage.setVisibility(View.GONE);
			} else {
				txtEmptyMessage.setVisibility(View.VISIBLE);
			}
			setListAdapter(new ContentInfoAdapter(getApplicationContext(), contentItems));
			selectedPositions.removeAllElements();
			txtSelectionCount.setText("");
			itemCountLayout.setVisibility(View.GONE);
			imgMenuRefresh.clearAnimation();
			showActionLayout(false);
			imgSelectAll.setVisibility(View.GONE);
			imgDeleteSelected.setVisibility(View.GONE);
			imgSendContent.setVisibility(View.GONE);
			imgRefreshBar.setVisibility(View.VISIBLE);
			inSelectionMode = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendContent(View v) {
		try {
			// The contact must have an email that contains "@"; otherwise only a message is shown.
			if (contact != null && contact.getEmail() != null && contact.getEmail().contains("@")) {
				Date eventStart = CommonHelper.getSelectedEvent().getStartDate();
				Date eventEnd = CommonHelper.getSelectedEvent().getEndDate();
				Date today = new Date();
				// Submissions are only accepted from two days before the event until two days after it
				if (eventStart != null && eventEnd != null
						&& (today.before(DateUtils.addDays(eventStart, -2)) || today.after(DateUtils.addDays(eventEnd, 2)))
						&& !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(),
								"allowOnlineSubmission")) {
					Toast.makeText(getApplicationContext(),
							"Submissions not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
				} else {
					Vector<UUID> contentIDs = new Vector<UUID>();
					// Reads each row from the adapter, which matches contentItems index for index,
					// and collects the IDs of selected items.
					for (int i = 0; i < contentItems.size(); i++) {
						ContentInfo cInfo = (ContentInfo) getListAdapter().getItem(i);
						if (cInfo.isSelected())
							contentIDs.add(cInfo.getContentID());
					}
					if (contentIDs != null && contentIDs.size() > 0) {
						// Bundles the contact's chip and scan ID, the selected event's ID and
						// activation code, and the content IDs; Gson serialises this into the
						// queue payload.
						LeadContentInfo lContentInfo = new LeadContentInfo(contact.getBCardChip(), contact.getScanID()
								.toString(), CommonHelper.getSelectedEvent().getEventID(), CommonHelper
								.getSelectedEvent().getActivationCode().getActivationCode(), contentIDs.toArray(new UUID[0]));
						Gson gson = GsonUtils.createGson();
						String data = gson.toJson(lContentInfo);
						QueueItem qItem = new QueueItem(CommonHelper.CompanyID, data, 49, new Date(), null, MyFairQueueManager.LEAD_CONTENT_TYPE, false);
						// Starts the queue threads if needed before adding the item.
						if (isQueueActive())
							CommonHelper.queueManager.addToQueue(qItem);
						Toast.makeText(getApplicationContext(), "Selected content submitted", Toast.LENGTH_LONG)
								.show();
						clearSelections(null);
					} else
						Toast.makeText(getApplicationContext(), "Select content material first", Toast.LENGTH_LONG)
								.show();
				}
			} else
				Toast.makeText(getApplicationContext(), "This lead does not have a valid email address",
						Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), "Error while attempting to submit content. Please try again.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the shared queue monitor and queue manager on CommonHelper only while they are null,
	 * each on its own named thread. Both are constructed with the same "lock" string. Returns
	 * false only if creation throws.
	 */
	private boolean isQueueActive() {
		try {
			if (CommonHelper.queueMonitor == null) {
				CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000);
				Thread queMonitor = new Thread(CommonHelper.queueMonitor);
				queMonitor.setName("QueueMonitor");
				queMonitor.start();
			}
			if (CommonHelper.queueManager == null) {
				CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(getApplicationContext()),
						"lock", getApplicationContext());
				Thread queManager = new Thread(CommonHelper.queueManager);
				queManager.setName("QueueManager");
				queManager.start();
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Chooses the hint from the current state: not selecting, selecting with nothing chosen, or
	 * selecting with items chosen.
	 */
	public void showHelp(View v) {
		try {
			String info;
			if (inSelectionMode) {
				if (selectedPositions.size() > 0)
					info = "Tap the cancellation icon on the top-left corner to deselect all items";
				else
					info = "Tap an item to select";
			} else
				info = "Long-press an item to select";
			Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fades the action bar in, or plays the platform slide-out animation while hiding it.
	 */
	private void showActionLayout(boolean show) {
		try {
			Animation anim = null;
			if (show) {
				anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				actionLayout.startAnimation(anim);
				actionLayout.setVisibility(View.VISIBLE);
			} else {
				anim = AnimationUtils.makeOutAnimation(this, true);
				actionLayout.startAnimation(anim);
				actionLayout.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Spins an icon one full turn every 2000 ms around its centre at a constant speed, repeating
	 * until cleared. During selection the refresh bar is hidden, so the menu refresh icon spins
	 * instead.
	 */
	private void rotateRefreshImage() {
		try {
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setDuration(2000);
			rotate.setRepeatMode(Animation.INFINITE);
			rotate.setRepeatCount(Animation.INFINITE);
			if (inSelectionMode)
				imgMenuRefresh.startAnimation(rotate);
			else
				imgRefreshBar.startAnimation(rotate);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Back first leaves selection mode and only closes the screen when nothing is being selected.
	 */
	public void onBackPressed() {
		if (inSelectionMode)
			clearSelections(null);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver is not registered, hence its own try
			// block.
			unregisterReceiver(contentUpdateReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			txtEmptyMessage = null;
			itemCountLayout = null;
			txtSelectionCount = null;
			imgMenu = null;
			contentItems = null;
			selectedPositions = null;
			actionLayout = null;
			imgDeleteSelected = null;
			imgSelectAll = null;
			imgSendContent = null;
			contact = null;
			contentUpdateReceiver = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Handles ACTION_CONTENT_UPDATED by reloading the list. In selection mode it clears all
	 * selections and the count but keeps the action bar shown; otherwise it stops the refresh-bar
	 * spin.
	 */
	private BroadcastReceiver contentUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equalsIgnoreCase(ACTION_CONTENT_UPDATED)) {
					// Reloading with true puts a contact screen back into selection mode even if
					// the user had left it.
					initialiseData(true);
					if (inSelectionMode) {
						if (contentItems != null && contentItems.size() > 0) {
							for (ContentInfo info : contentItems)
								info.setSelected(false);
							txtEmptyMessage.setVisibility(View.GONE);
						} else {
							txtEmptyMessage.setVisibility(View.VISIBLE);
						}
						selectedPositions.removeAllElements();
						txtSelectionCount.setText("");
						imgMenuRefresh.clearAnimation();
						// The action bar stays visible so the user can keep selecting from the
						// reloaded list.
						showActionLayout(true);
					} else {
						imgRefreshBar.clearAnimation();
					}

					Toast.makeText(getApplicationContext(), "Content updated", Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
}
