package ralmetix.MyFair;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import java.util.concurrent.Callable;

import myfairserver.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.ui.ScreenMainActivity;
import ralmetix.MyFair.ui.ScreenScanBCard;

/**
 * Shared test set-up: the replacement server on 127.0.0.1, the app's server settings pointed at
 * it, the launcher started under Robolectric and a device activated through the login screen as a
 * user would (codes from stubs/myfairserver/server-data.json). Call finish() in @After.
 */
public class Harness {

	/** Sent as the reader serial ("rs"), so tests can ask the server about this device. */
	public static final String READER_SERIAL = "TEST-READER-1";

	public static ReplacementServer server;
	public static ActivityController<ScreenMainActivity> controller;

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the replacement server on a free port and points the app's settings at it. */
	public static ReplacementServer startServer() {
		server = ReplacementServer.start(0);
		PreferenceHelper.editPreference(context(), "webServiceAddress", server.getBaseUrl());
		PreferenceHelper.editPreference(context(), "mappingServiceAddress", server.getMappingUrl());
		PreferenceHelper.editPreference(context(), "readerSerialNumber", READER_SERIAL);
		return server;
	}

	/** Launches ScreenMainActivity (created, started, resumed, visible). */
	public static ScreenMainActivity launch() {
		controller = Robolectric.buildActivity(ScreenMainActivity.class).setup();
		return controller.get();
	}

	/** The fragment shown in the main window. */
	public static Fragment screen() {
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.windowPlaceHolder);
	}

	/** Types the code into the login's field and taps its button; waits until the request ended. */
	public static void typeActivationCode(String code) {
		ScreenMainActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.editActivationCode)).setText(code);
		activity.findViewById(R.id.btnRequestActivation).performClick();
		waitFor("activation request", new Callable<Boolean>() {
			public Boolean call() {
				return !isProgressShowing();
			}
		});
	}

	/** Server, launch, activation with the code; returns once its event's scan screen shows. */
	public static ScreenMainActivity startAtScanScreen(String code) {
		startServer();
		launch();
		typeActivationCode(code);
		waitFor("scan screen", new Callable<Boolean>() {
			public Boolean call() {
				return screen() instanceof ScreenScanBCard && screen().getView() != null;
			}
		});
		return controller.get();
	}

	/** Runs the main looper until the condition holds (background tasks and threads run freely). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what + (server != null ? " " + server.getRequestLog() : ""));
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The host's progress dialogs (200 activation, 45 event addition) exist from a request's start
	 * until its end removes them.
	 */
	public static boolean isProgressShowing() {
		return shadowOf(controller.get()).getDialogById(200) != null || shadowOf(controller.get()).getDialogById(45) != null;
	}

	/** Destroys the activity (ends the scan screen's polling thread) and stops the server. */
	public static void finish() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (server != null)
			server.stop();
		controller = null;
		server = null;
		// the flag lives as long as the process, which Robolectric keeps from test to test
		CommonHelper.setSampleScanReading(false);
	}
}
