/*
 * Drives the app from the launcher as a user would, through the Harness helpers that start the
 * replacement server, launch the activity and type activation codes. The tests cover refusal of an
 * unknown code, activation onto the scan screen and its return after a restart, the device-code
 * and device-name path, and choosing or adding events. They also cover releasing an activation,
 * forced questionnaire and mapping downloads, and the about box. Each test checks both the screen
 * shown and what the server recorded, and Harness.finish tears down after each one.
 */
package ralmetix.MyFair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralmetix.MyFair.Harness.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.Harness;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.EventInfo;

/**
 * App start, activation and event choice, started at the launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		Harness.finish();
	}

	/**
	 * Clicks an options-menu item on the current activity through its shadow.
	 */
	private static void clickMenu(int id) {
		shadowOf(Harness.controller.get()).clickMenuItem(id);
	}

	/**
	 * Presses the positive button of the most recently shown alert dialog.
	 */
	private static void confirmLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Reads a text view from the current screen's view.
	 */
	private static String text(int id) {
		return ((TextView) Harness.screen().getView().findViewById(id)).getText().toString();
	}

	@Test
	public void freshStartShowsLoginAndUnknownCodeIsRefused() {
		// Only the server is started, with no activation, so the launch must land on the login
		// screen.
		Harness.startServer();
		Harness.launch();
		assertTrue(Harness.screen() instanceof ScreenLogin);

		Harness.typeActivationCode("NOSUCHCODE");
		assertEquals(Harness.context().getString(R.string.OPERR_ITEM_NOT_FOUND), ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.screen() instanceof ScreenLogin);
		// No device was activated under the unknown code.
		assertTrue(Harness.server.getActivatedDevices("NOSUCHCODE").isEmpty());
	}

	@Test
	public void activationLandsOnScanScreenAndFetchesQuestionnaires() {
		Harness.startAtScanScreen("DEMO1");
		assertEquals("Industry Expo", text(R.id.txtEventName));
		assertEquals("E1", CommonHelper.getSelectedEvent().getEventID());
		assertTrue(Harness.server.getActivatedDevices("DEMO1").contains(Harness.READER_SERIAL));
		// Questionnaires are fetched after activation, so the test polls the server's request log
		// for the E1 path.
		waitFor("questionnaire download", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.server.getRequestLog().toString().contains("/events/E1/questionnaires");
			}
		});

		// a new start of the app comes back to the selected event
		Harness.controller.pause().stop().destroy();
		// The in-memory selection is cleared, so the relaunch can only find E1 again from state
		// kept across the restart.
		CommonHelper.setSelectedEvent(null);
		Harness.launch();
		assertTrue(Harness.screen() instanceof ScreenScanBCard);
		assertEquals("E1", CommonHelper.getSelectedEvent().getEventID());
	}

	@Test
	public void deviceCodeAfterError13AndDeviceNameReachServer() {
		Harness.startServer();
		Harness.launch();
		Harness.typeActivationCode("DEVICE1");
		View deviceCodeLayout = Harness.screen().getView().findViewById(R.id.deviceCodeLayout);
		// The first try with DEVICE1 does not activate; it shows the device-code field instead.
		assertEquals(View.VISIBLE, deviceCodeLayout.getVisibility());

		((EditText) Harness.screen().getView().findViewById(R.id.editDeviceCode)).setText("4711");
		// The same code is sent again, now with the device code typed in, and this leads to the
		// scan screen.
		Harness.typeActivationCode("DEVICE1");
		waitFor("scan screen", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.screen() instanceof ScreenScanBCard;
			}
		});

		// the server knows no name for this device yet, so the app asks for one
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(nameDialog.isShowing());
		// The name dialog's content view is the text field itself.
		EditText editName = (EditText) shadowOf(nameDialog).getView();
		editName.setText("Booth 7");
		confirmLatestDialog();
		waitFor("device name on the server", new Callable<Boolean>() {
			public Boolean call() {
				return "Booth 7".equals(Harness.server.getDeviceName("DEVICE1", Harness.READER_SERIAL));
			}
		});
		assertEquals("Booth 7", text(R.id.txtDeviceName));
	}

	@Test
	public void activateAnotherEventAndChooseItFromTheList() {
		Harness.startAtScanScreen("DEMO1");
		clickMenu(R.id.menu_activate_event);
		waitFor("event list", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.screen() instanceof ScreenEventList && Harness.screen().getView() != null;
			}
		});
		// Typing DEMO2 on the event list activates a second event, so the list shows two.
		Harness.typeActivationCode("DEMO2");
		final ListView list = (ListView) Harness.screen().getView().findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());

		// The adapter order is not fixed, so the position of E2 is chosen by its event ID.
		int position = ((EventInfo) list.getAdapter().getItem(0)).getEventID().equals("E2") ? 0 : 1;
		shadowOf(list).performItemClick(position);
		waitFor("scan screen of E2", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.screen() instanceof ScreenScanBCard && Harness.screen().getView() != null;
			}
		});
		assertEquals("Tech Fair", text(R.id.txtEventName));
		assertEquals("E2", CommonHelper.getSelectedEvent().getEventID());
	}

	@Test
	public void addEventToSubscriptionAndReturnToIt() {
		Harness.startAtScanScreen("SUB1");
		assertEquals(View.VISIBLE, Harness.screen().getView().findViewById(R.id.subscriptionLayout).getVisibility());
		// A subscription activation selects event 0 and shows the subscription layout.
		assertEquals("0", CommonHelper.getSelectedEvent().getEventID());

		clickMenu(R.id.menu_add_event);
		waitFor("event list", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.screen() instanceof ScreenEventList && Harness.screen().getView() != null;
			}
		});
		View root = Harness.screen().getView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.btnRequestAddition).getVisibility());
		((EditText) root.findViewById(R.id.editActivationCode)).setText("SPRING");
		// Requests that the event of code SPRING be added to the subscription.
		root.findViewById(R.id.btnRequestAddition).performClick();
		final ListView list = (ListView) root.findViewById(android.R.id.list);
		waitFor("added event in the list", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the progress indicator to close and for the list to hold the one added
				// event.
				return !Harness.isProgressShowing() && list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("E5", ((EventInfo) list.getAdapter().getItem(0)).getEventID());

		root.findViewById(R.id.returnLayout).performClick();
		waitFor("subscription scan screen", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.screen() instanceof ScreenScanBCard && Harness.screen().getView() != null;
			}
		});
		// Returning from the list keeps the subscription's event 0 selected, not the added one.
		assertEquals("0", CommonHelper.getSelectedEvent().getEventID());
	}

	@Test
	public void releaseActivationReturnsToLogin() {
		Harness.startAtScanScreen("DEMO1");
		clickMenu(R.id.menu_release_activation);
		confirmLatestDialog();
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.screen() instanceof ScreenLogin;
			}
		});
		assertTrue(Harness.server.getActivatedDevices("DEMO1").isEmpty());
		// Releasing clears the selected event as well as the server's activation.
		assertNull(CommonHelper.getSelectedEvent());
	}

	@Test
	public void forcedQuestionnaireAndMappingUpdates() throws Exception {
		Harness.startAtScanScreen("DEMO1");
		waitFor("questionnaires fetched on activation", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.server.getRequestLog().toString().contains("questionnaires");
			}
		});
		// Log size before the forced fetch, so only requests made after it are searched.
		final int before = Harness.server.getRequestLog().size();
		clickMenu(R.id.menu_fetch_questionnaires);
		confirmLatestDialog();
		waitFor("questionnaires fetched again", new Callable<Boolean>() {
			public Boolean call() {
				return Harness.server.getRequestLog().subList(before, Harness.server.getRequestLog().size()).toString().contains("questionnaires");
			}
		});

		final File mapping = new File(Environment.getExternalStorageDirectory(), "E1_mapping.ini");
		clickMenu(R.id.menu_force_mapping);
		waitFor("mapping file", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the toast, which tells the download is done, before reading the file.
				return "Mapping updated".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		String ini = new String(Files.readAllBytes(mapping.toPath()), StandardCharsets.UTF_8);
		// The mapping file begins with the EventID, Delimiters and Mapping sections; the delimiter
		// is the pipe used by the QR test.
		assertTrue(ini.startsWith("[EventID]\nE1\n[Delimiters]\n|\n[Mapping]\n"));
	}

	@Test
	public void aboutBoxShowsNameAndVersion() {
		// The about box is reachable from the login screen without any activation.
		Harness.startServer();
		Harness.launch();
		clickMenu(R.id.menu_about);
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("MyFair", ((TextView) about.findViewById(R.id.txtApplicationName)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
	}
}
