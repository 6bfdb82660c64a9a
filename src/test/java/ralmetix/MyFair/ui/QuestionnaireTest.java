/*
 * Robolectric tests that drive the questionnaire screens from a scanned lead's contact screen, the
 * way a user would, and check the answer JSON that the Harness server receives. Robolectric
 * records activity starts without running them, so next() takes the start recorded on the opener,
 * builds that screen and remembers the opener and request code in openedBy. done() waits for the
 * screen to finish and replays its result into the opener. Each screen from next() therefore needs
 * its own done(), innermost screen first, so each parent gets its child's result before it
 * finishes itself. serverAnswers, answer and skipped then search the received sets.
 */
package ralmetix.MyFair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralmetix.AndroidHelper.CameraPreview;
import ralmetix.AndroidHelper.Person;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.Harness;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.QuestionnaireMapItem;
import myfairserver.ReplacementServer;
import org.apache.cordova.api.PluginManager;

/**
 * The questionnaire jobs from a scanned lead's contact screen, as a user goes through
 * them, against the questionnaires of stubs/myfairserver/server-data.json ("Visitor survey" of
 * event E1: branching, photo, section with a group; "Stand visit" of E2: no branching, map;
 * "Quick feedback" of E3: the paged HTML survey; "Stand photos" of E6: a branch into a multiple-photo
 * question).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

	/**
	 * Prefix of the question IDs checked in the E1 tests; two more digits complete an ID, so Q +
	 * "07" is the ID the ranking answer is looked up by.
	 */
	static final String Q = "11111111-0001-4000-8000-0000000000";

	/**
	 * JUnit runs this after every test, passed or failed, and leaves the cleanup to
	 * Harness.finish.
	 */
	@After
	public void tearDown() {
		Harness.finish();
	}

	/**
	 * Maps each screen built by next() to its opener and request code; JUnit makes a new test
	 * instance per test, so entries never carry over, and done() only works for screens that came
	 * from next().
	 */
	private final Map<Activity, Object[]> openedBy = new HashMap<Activity, Object[]>();

	/** Waits until the screen has started another for a result, then starts that one. */
	<T extends Activity> T next(final Activity from, Class<T> type) {
		// Plain starts (request code -1) are in the list too: they are passed over.
		Harness.waitFor(type.getSimpleName(), () -> {
			// Plain startActivity calls are recorded with request code -1 and are dropped from the
			// head of the queue; the wait is polled until a start for a result is first.
			while (shadowOf(from).peekNextStartedActivityForResult() != null && shadowOf(from).peekNextStartedActivityForResult().requestCode < 0)
				shadowOf(from).getNextStartedActivityForResult();
			return shadowOf(from).peekNextStartedActivityForResult() != null;
		});
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Checking the class here makes a wrong screen fail on its name rather than later on a
		// cast.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume, as the system would on
		// launch.
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		openedBy.put(screen, new Object[] { from, started.requestCode });
		return screen;
	}

	/** Hands the finished screen's result to the screen that opened it. */
	void done(final Activity screen) {
		// The result code and intent are only final once finish() has been called, so they are
		// read after isFinishing() turns true.
		Harness.waitFor(screen.getClass().getSimpleName() + " finished", () -> screen.isFinishing());
		Object[] caller = openedBy.get(screen);
		// The stored request code is passed back unchanged, so the opener's onActivityResult can
		// tell which of its starts this result answers.
		shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Clicks each position in the given order on a freshly made row; choose(q2, 0, 2) thus ticks
	 * two options of a multiple-choice question, one after the other.
	 */
	static void choose(Activity screen, int... positions) {
		ListView list = (ListView) screen.findViewById(R.id.optionsListView);
		for (int p : positions)
			list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	static String title(Activity question) {
		return ((TextView) question.findViewById(R.id.questionTitle)).getText().toString();
	}

	/**
	 * setText fires any TextWatcher on the field, so the screen reacts as it does to typed text.
	 */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Picks the spinner's entry as a user's choice would. */
	static void pick(Spinner spinner, int position) {
		// setSelection alone reaches the listener only after a layout pass, so the listener is
		// also called directly with the same position; it gets no row view (null).
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	/** Row of a list as the list shows it (rows hold their item, so changes reach the item). */
	static View row(ListView list, int position) {
		// A new row, made with no view to reuse; it is not the list's on-screen child.
		return list.getAdapter().getView(position, null, list);
	}

	static View cell(ListView grid, int row, int column) {
		// In a group grid, the column picks the grouped question and the row picks the item; row
		// 1, column 0 is the first question's field for the second item.
		return ((TableRow) row(grid, row).findViewById(R.id.itemValuesContainer)).getChildAt(column);
	}

	/**
	 * Next, then the question's result goes back to the manager, which opens the following screen.
	 */
	void nextQuestion(Activity question) {
		question.findViewById(R.id.btnNextQuestion).performClick();
		done(question);
	}

	/** Activated with DEMO1 (event E1), DEMO2 (E2), DEMO6 (E6) or DEVICE1 (E3, device code 4711), a visitor's badge tapped. */
	ScreenContactInformation scanLead(String activation, String badge) throws Exception {
		// Event ID and event key for the badge; any activation other than DEMO1, DEMO6 and DEMO2
		// gets E3.
		String[] event = activation.equals("DEMO1") ? new String[] { "E1", "EXPO-EVENT-KEY-1" }
				: activation.equals("DEMO6") ? new String[] { "E6", "WALK-EVENT-KEY-6" }
				: activation.equals("DEMO2") ? new String[] { "E2", "TECH-EVENT-KEY-2" } : new String[] { "E3", "SUMMIT-EVENTKEY3" };
		// DEVICE1 types the activation code twice, with the device code filled in between, and
		// only then waits for the scan screen to have its view.
		if (activation.equals("DEVICE1")) {
			Harness.startServer();
			Harness.launch();
			Harness.typeActivationCode(activation);
			((EditText) Harness.screen().getView().findViewById(R.id.editDeviceCode)).setText("4711");
			Harness.typeActivationCode(activation);
			Harness.waitFor("scan screen", () -> Harness.screen() instanceof ScreenScanBCard && Harness.screen().getView() != null);
		} else
			Harness.startAtScanScreen(activation);
		// The person's event ID is set to the activated event, so the badge names the same event
		// that was activated.
		Person p = LeadScreensTest.person(badge, "Ms", "Ida", "Berg", "ida@example.com");
		p.setEventID(event[0]);
		// The badge arrives as a new intent on the scan screen, from which the contact screen is
		// opened.
		Harness.controller.newIntent(LeadScreensTest.badge(p, event[1]));
		return LeadScreensTest.open(Harness.controller.get(), ScreenContactInformation.class);
	}

	/** The lead's "Start questionnaire" (its event has one questionnaire). */
	ScreenQuestionnaireManager startQuestionnaire(ScreenContactInformation contact) {
		contact.findViewById(R.id.btnStartQuestionnaire).performClick();
		// The contact screen starts the manager for a result, so next() finds it on the contact
		// screen's queue.
		return next(contact, ScreenQuestionnaireManager.class);
	}

	ScreenQuestionnaireManager startQuestionnaire(String activation, String badge) throws Exception {
		return startQuestionnaire(scanLead(activation, badge));
	}

	/**
	 * Kept after submitFromSummary returns, so a test can read the summary's rows.
	 */
	ScreenQuestionnaireLogDetails summary;

	/** The summary shows, Continue and "Submit answers" queue the set; returns what the server got. */
	JsonObject submitFromSummary(ScreenQuestionnaireManager manager, String questionnaireID) {
		// The manager opens the summary after the last question; Continue opens the submit screen
		// from the summary.
		summary = next(manager, ScreenQuestionnaireLogDetails.class);
		Harness.waitFor("summary rows", () -> summary.getListAdapter() != null);
		summary.findViewById(R.id.btnContinue).performClick();
		ScreenSubmitQuestionnaire submit = next(summary, ScreenSubmitQuestionnaire.class);
		submit.findViewById(R.id.btnSavePollAnswers).performClick();
		// The submit screen's result goes to the summary first, then the summary's to the manager;
		// after that the manager finishes with RESULT_OK.
		done(submit);
		done(summary);
		Harness.waitFor("questionnaire closed", () -> manager.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		return serverAnswers(questionnaireID);
	}

	static JsonObject serverAnswers(String questionnaireID) {
		JsonObject[] found = new JsonObject[1];
		// Polls the server's received sets and keeps the last one whose QuestionnaireID matches,
		// ignoring case; with several sets of one questionnaire, the latest in the list is
		// returned.
		Harness.waitFor("answers on the server", () -> {
			for (ReplacementServer.Received r : Harness.server.getAnswers())
				if (r.json().get("QuestionnaireID").getAsString().equalsIgnoreCase(questionnaireID))
					found[0] = r.json();
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * A section's entry carries a SectionID and is matched by it, and its nested Answers hold one
	 * entry per grouped question; other entries are matched by QuestionID. Returns null when no
	 * entry matches.
	 */
	static JsonObject answer(JsonObject set, String id) {
		for (JsonElement a : set.getAsJsonArray("Answers")) {
			JsonObject o = a.getAsJsonObject();
			if (id.equalsIgnoreCase(o.has("SectionID") ? o.get("SectionID").getAsString() : o.get("QuestionID").getAsString()))
				return o;
		}
		return null;
	}

	/**
	 * A set with no SkippedQuestions array has nothing skipped; skipped sections, which have no
	 * QuestionID, are passed over here.
	 */
	static boolean skipped(JsonObject set, String id) {
		if (!set.has("SkippedQuestions"))
			return false;
		for (JsonElement s : set.getAsJsonArray("SkippedQuestions"))
			if (s.getAsJsonObject().has("QuestionID") && id.equalsIgnoreCase(s.getAsJsonObject().get("QuestionID").getAsString()))
				return true;
		return false;
	}

	/** What the camera delivers: a JPEG picture. */
	static byte[] jpeg() throws Exception {
		// A 64 by 48 RGB image, all black, encoded as real JPEG bytes rather than arbitrary ones.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** The texts a view shows, its children's in order. */
	static List<String> texts(View v) {
		// Depth first: a view's own text comes before its children's, and buttons and edit fields
		// count, as they are TextViews.
		List<String> found = new ArrayList<String>();
		if (v instanceof TextView)
			found.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return found;
	}

	/** The photo question: the camera takes a picture, the question shows and answers it. */
	void takePhoto(final ScreenQuestion question) throws Exception {
		// The camera screen is started for a result; onPictureTaken gets the JPEG and no camera
		// object.
		question.findViewById(R.id.imgTakePhoto).performClick();
		CameraPreview camera = next(question, CameraPreview.class);
		camera.onPictureTaken(jpeg(), null);
		done(camera);
		// The picture has reached the question once the question's intent carries a fileName
		// extra.
		Harness.waitFor("photo shown", () -> question.getIntent().hasExtra("fileName"));
	}

	@Test
	public void answerEveryKindOfQuestionReviewTheSummaryAndSubmitNow() throws Exception {
		// Each test scans its own badge number.
		ScreenQuestionnaireManager manager = startQuestionnaire("DEMO1", "B3001");

		ScreenQuestion q1 = next(manager, ScreenQuestion.class);
		assertEquals("1. Are you interested in our products?", title(q1));
		choose(q1, 0);
		nextQuestion(q1);
		ScreenQuestion q2 = next(manager, ScreenQuestion.class);
		// Positions 0 and 2 together show the free-text field; the typed text is sent as TextValue
		// beside the two option IDs.
		choose(q2, 0, 2);
		assertEquals(View.VISIBLE, q2.findViewById(R.id.questionOtherAnswerValue).getVisibility());
		type(q2, R.id.questionOtherAnswerValue, "Clamps");
		nextQuestion(q2);
		ScreenQuestion q3 = next(manager, ScreenQuestion.class);
		type(q3, R.id.questionAnswerValue, "Met at the stand");
		// A swipe to the left goes on like Next.
		long t = SystemClock.uptimeMillis();
		// A move from x 600 to x 100 within 40 ms; no button is pressed, so done() alone hands the
		// result back.
		q3.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
		q3.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 305, 0));
		q3.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 310, 0));
		done(q3);
		ScreenQuestion q4 = next(manager, ScreenQuestion.class);
		type(q4, R.id.questionAnswerValue, "12.5");
		nextQuestion(q4);
		// The photo travels apart from the answer set; the test's last wait checks that the server
		// got it.
		ScreenQuestion q5 = next(manager, ScreenQuestion.class);
		takePhoto(q5);
		nextQuestion(q5);

		// The section: its grouped questions share one grid, the last one has its own list.
		ScreenSectionManager section = next(manager, ScreenSectionManager.class);
		ScreenSectionMultipleQuestions group = next(section, ScreenSectionMultipleQuestions.class);
		// Waits until the first row's name has a width, meaning the grid has been laid out, before
		// its cells are edited.
		Harness.waitFor("item names shown", () -> group.getListView().getChildCount() > 0 && group.getListView().getChildAt(0).findViewById(R.id.itemName).getWidth() > 0);
		((TextView) cell(group.getListView(), 0, 0)).setText("4");
		// A number typed and cleared again is no answer.
		TextView sawsRating = (TextView) cell(group.getListView(), 1, 0);
		// After this, the first grouped question carries one answer instead of two.
		sawsRating.setText("7");
		sawsRating.setText("");
		((TextView) cell(group.getListView(), 1, 1)).setText("Too loud");
		LeadScreensTest.tap(group, "Next");
		done(group);
		// The section's last question is shown as its own list; ticking row 1 makes the third
		// section answer BooleanValue true.
		ScreenSection demo = next(section, ScreenSection.class);
		((CheckBox) row(demo.getListView(), 1).findViewById(R.id.itemValue)).setChecked(true);
		LeadScreensTest.tap(demo, "Next");
		done(demo);
		// The section manager's result goes to the questionnaire manager only after both inner
		// screens have handed theirs to it.
		done(section);

		ScreenQuestion q7 = next(manager, ScreenQuestion.class);
		ListView ranks = (ListView) q7.findViewById(R.id.optionsListView);
		// A tap on a row is no choice in a ranking.
		ranks.performItemClick(row(ranks, 0), 0, 0);
		pick((Spinner) row(ranks, 1).findViewById(R.id.spinRanking), 1);
		pick((Spinner) row(ranks, 2).findViewById(R.id.spinRanking), 2);
		nextQuestion(q7);
		ScreenQuestion q8 = next(manager, ScreenQuestion.class);
		// Option 1 is sent as BooleanValue false and makes the next screen the one titled "9.";
		// the question with ID suffix 09 is reported skipped.
		choose(q8, 1);
		nextQuestion(q8);
		// "No quote" skips question 9.
		ScreenQuestion q10 = next(manager, ScreenQuestion.class);
		assertEquals("9. Planned purchase date", title(q10));
		((DatePicker) q10.findViewById(R.id.questionDateValue)).updateDate(2027, 0, 31);
		nextQuestion(q10);

		JsonObject set = submitFromSummary(manager, "11111111-0000-4000-8000-000000000001");
		// The summary shows the other option without its marker, as the question screen does.
		assertTrue(texts(row(summary.getListView(), 1)).toString(), texts(row(summary.getListView(), 1)).containsAll(Arrays.asList("•Clamps", "•Drills", "•Other")));
		assertEquals("11111111-0002-4000-8000-000000000001", answer(set, Q + "01").getAsJsonArray("OptionalAnswersIDs").get(0).getAsString());
		assertEquals(2, answer(set, Q + "02").getAsJsonArray("OptionalAnswersIDs").size());
		assertEquals("Clamps", answer(set, Q + "02").get("TextValue").getAsString());
		assertEquals("Met at the stand", answer(set, Q + "03").get("TextValue").getAsString());
		assertEquals(12.5, answer(set, Q + "04").get("NumericValue").getAsDouble(), 0);
		JsonArray sectionAnswers = answer(set, "11111111-0003-4000-8000-000000000001").getAsJsonArray("Answers");
		assertEquals(4.0, sectionAnswers.get(0).getAsJsonObject().getAsJsonArray("Answers").get(0).getAsJsonObject().get("NumericValue").getAsDouble(), 0);
		assertEquals(1, sectionAnswers.get(0).getAsJsonObject().getAsJsonArray("Answers").size());
		assertEquals("Too loud", sectionAnswers.get(1).getAsJsonObject().getAsJsonArray("Answers").get(0).getAsJsonObject().get("TextValue").getAsString());
		assertTrue(sectionAnswers.get(2).getAsJsonObject().getAsJsonArray("Answers").get(0).getAsJsonObject().get("BooleanValue").getAsBoolean());
		assertEquals("[1.0,2.0]", answer(set, Q + "07").get("Rankings").toString());
		assertFalse(answer(set, Q + "08").get("BooleanValue").getAsBoolean());
		Calendar picked = Calendar.getInstance();
		// DateValue looks like /Date(millis...); the regex keeps the leading digits and drops the
		// rest, and the millis are read in the local time zone.
		picked.setTimeInMillis(Long.parseLong(answer(set, Q + "10").get("DateValue").getAsString().replaceAll("^/Date\\((\\d+).*", "$1")));
		assertEquals("2027-0-31", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-" + picked.get(Calendar.DAY_OF_MONTH));
		assertTrue(skipped(set, Q + "09"));
		assertNotNull(answer(set, Q + "05"));
		// Exactly one photo answer must arrive.
		Harness.waitFor("photo on the server", () -> Harness.server.getPhotoAnswers().size() == 1);
	}

	@Test
	public void jumpThroughTheMapIntoAGroupFinishThereAndEditFromTheSummary() throws Exception {
		// "Stand visit" of event E2 has no branching, so its questions offer the map.
		ScreenQuestionnaireManager manager = startQuestionnaire("DEMO2", "B3002");
		ScreenQuestion v1 = next(manager, ScreenQuestion.class);
		choose(v1, 1);
		// The menu entry opens the map screen, which is started for a result from the question.
		shadowOf(v1).clickMenuItem(R.id.mnu_select_question);
		ScreenQuestionnaireMap map = next(v1, ScreenQuestionnaireMap.class);
		Harness.waitFor("map rows", () -> map.getListAdapter() != null);
		int rank = -1;
		// Map items with no question are skipped; rank ends at the last item titled "Rank".
		for (int i = 0; i < map.getListAdapter().getCount(); i++) {
			QuestionnaireMapItem item = (QuestionnaireMapItem) map.getListAdapter().getItem(i);
			if (item.getQuestion() != null && item.getQuestion().getTitle().equals("Rank"))
				rank = i;
		}
		map.getListView().performItemClick(row(map.getListView(), rank), rank, rank);
		// The map's result goes to the question, then the question's to the manager, which opens
		// the section.
		done(map);
		done(v1);

		// "Rank" is grouped with "Seen": the section opens at the group's first question.
		ScreenSectionManager section = next(manager, ScreenSectionManager.class);
		ScreenSectionMultipleQuestions group = next(section, ScreenSectionMultipleQuestions.class);
		ListView grid = group.getListView();
		((CheckBox) ((ViewGroup) cell(grid, 0, 0)).getChildAt(0)).setChecked(true);
		pick((Spinner) cell(grid, 0, 1), 2);
		// The row drawn again (as on scrolling back) shows the rank picked.
		assertEquals("2", ((Spinner) cell(grid, 0, 1)).getSelectedItem());
		// Done ends the section from the group, without the section's other screens.
		LeadScreensTest.tap(group, "Done");
		done(group);
		done(section);

		// The summary lists the answers; a tap on one edits it and comes back to the summary.
		editFirstSummaryRow(manager, 0);

		JsonObject set = submitFromSummary(manager, "44444444-0000-4000-8000-000000000001");
		assertEquals("44444444-0002-4000-8000-000000000001", answer(set, "44444444-0001-4000-8000-000000000001").getAsJsonArray("OptionalAnswersIDs").get(0).getAsString());
		JsonArray grouped = answer(set, "44444444-0003-4000-8000-000000000001").getAsJsonArray("Answers");
		assertTrue(grouped.get(0).getAsJsonObject().getAsJsonArray("Answers").get(0).getAsJsonObject().get("BooleanValue").getAsBoolean());
		assertEquals(2.0, grouped.get(1).getAsJsonObject().getAsJsonArray("Answers").get(0).getAsJsonObject().get("NumericValue").getAsDouble(), 0);
		// The question jumped over through the map has no entry, so answer() returns null.
		assertEquals(null, answer(set, "44444444-0001-4000-8000-000000000002"));
	}

	/** A tap on the summary's first row opens its question; the option chosen there is saved. */
	void editFirstSummaryRow(ScreenQuestionnaireManager manager, int option) {
		// Shadows the field; this summary is only used to pick a row.
		ScreenQuestionnaireLogDetails summary = next(manager, ScreenQuestionnaireLogDetails.class);
		Harness.waitFor("summary rows", () -> summary.getListAdapter() != null);
		// A tap on a row finishes the summary, and the manager then opens that row's question.
		summary.getListView().performItemClick(row(summary.getListView(), 0), 0, 0);
		done(summary);
		ScreenQuestion edit = next(manager, ScreenQuestion.class);
		choose(edit, option);
		// Save on the edited question returns to the manager, which shows the summary again.
		LeadScreensTest.tap(edit, "Save");
		done(edit);
	}

	@Test
	public void aBranchEditFromTheSummarySavedAtAPhotoQuestionKeepsTheNewPath() throws Exception {
		// "Stand photos" of event E6: "No" ends it, "Yes" goes on to a multiple-photo question.
		ScreenQuestionnaireManager manager = startQuestionnaire("DEMO6", "B3007");
		ScreenQuestion p1 = next(manager, ScreenQuestion.class);
		// Option 1 ("No") ends the questionnaire, so the manager goes to the summary after this
		// question.
		choose(p1, 1);
		nextQuestion(p1);
		// After the edit to "Yes", the manager opens the question that the new branch leads to
		// before the summary returns.
		editFirstSummaryRow(manager, 0);
		// On the new path the photo question offers only save and cancel.
		ScreenQuestion photos = next(manager, ScreenQuestion.class);
		assertEquals("2. Photos of the stand", title(photos));
		LeadScreensTest.tap(photos, "Save");
		done(photos);

		// The first question's saved option is the edited one.
		JsonObject set = submitFromSummary(manager, "55555555-0000-4000-8000-000000000001");
		assertEquals("55555555-0002-4000-8000-000000000001", answer(set, "55555555-0001-4000-8000-000000000001").getAsJsonArray("OptionalAnswersIDs").get(0).getAsString());
	}

	/** Clicks the popup's (QuickAction's) entry with this label. */
	static void clickAction(String label) {
		// Takes the most recent popup window the application has shown.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any text containing the label, ignoring case; the first
		// match's parent gets the click, as it is that parent which handles it.
		content.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	static void longPress(ListView list, int position) {
		// Calls the long-click listener directly with the list's on-screen child at that position,
		// using the position as the ID too.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	@Test
	public void theLogShowsASentSetWithItsPhotoAndReopensItToEditAndResubmit() throws Exception {
		ScreenContactInformation contact = scanLead("DEMO1", "B3003");
		ScreenQuestionnaireManager manager = startQuestionnaire(contact);
		ScreenQuestion q1 = next(manager, ScreenQuestion.class);
		choose(q1, 0);
		nextQuestion(q1);
		// The second and third questions are passed over unanswered.
		nextQuestion(next(manager, ScreenQuestion.class));
		nextQuestion(next(manager, ScreenQuestion.class));
		ScreenQuestion q4 = next(manager, ScreenQuestion.class);
		type(q4, R.id.questionAnswerValue, "2.5");
		nextQuestion(q4);
		ScreenQuestion q5 = next(manager, ScreenQuestion.class);
		takePhoto(q5);
		// Done on the photo question goes straight to the summary, skipping the remaining
		// questions.
		q5.findViewById(R.id.btnDone).performClick();
		done(q5);
		// The set's ID is kept to prove later that the edited set reached the server under the
		// same ID.
		String answerSetID = submitFromSummary(manager, "11111111-0000-4000-8000-000000000001").get("ID").getAsString();
		Harness.waitFor("photo on the server", () -> Harness.server.getPhotoAnswers().size() == 1);
		// The manager's result goes back to the contact screen, whose menu opens the log.
		done(manager);

		shadowOf(contact).clickMenuItem(R.id.menuShowPreviousQuestionnaires);
		ScreenQuestionnaireLog log = next(contact, ScreenQuestionnaireLog.class);
		// Waits for exactly one row: the set just sent.
		Harness.waitFor("logged set", () -> log.getListAdapter() != null && log.getListView().getChildCount() == 1);
		longPress(log.getListView(), 0);
		clickAction("Details");
		// Details is started with a plain startActivity, so it is built from that intent here and
		// never handed to done().
		ScreenQuestionnaireLogDetails details = Robolectric.buildActivity(ScreenQuestionnaireLogDetails.class, shadowOf(log).getNextStartedActivity()).setup().get();
		Harness.waitFor("details from the server", () -> details.getListAdapter() != null && details.getListView().getChildCount() > 0);
		View photo = null;
		// Keeps the last row whose photo image is visible.
		for (int i = 0; i < details.getListView().getChildCount(); i++)
			if (details.getListView().getChildAt(i).findViewById(R.id.imgPhotoAnswer).getVisibility() == View.VISIBLE)
				photo = details.getListView().getChildAt(i).findViewById(R.id.imgPhotoAnswer);
		photo.performClick();
		ScreenImagePreview preview = Robolectric.buildActivity(ScreenImagePreview.class, shadowOf(details).getNextStartedActivity()).setup().get();
		Harness.waitFor("thumbnails", () -> ((Gallery) preview.findViewById(R.id.gallery)).getAdapter() != null);
		// The gallery shows the one photo that was taken.
		assertEquals(1, ((Gallery) preview.findViewById(R.id.gallery)).getAdapter().getCount());

		longPress(log.getListView(), 0);
		clickAction("Open");
		// After Open, the log's result goes to the contact screen, which starts a manager for the
		// logged set.
		done(log);
		manager = next(contact, ScreenQuestionnaireManager.class);
		nextQuestion(next(manager, ScreenQuestion.class));
		nextQuestion(next(manager, ScreenQuestion.class));
		ScreenQuestion q3 = next(manager, ScreenQuestion.class);
		type(q3, R.id.questionAnswerValue, "Edited later");
		nextQuestion(q3);
		q4 = next(manager, ScreenQuestion.class);
		// The fourth question still shows 2.5, so the reopened set kept its earlier answers.
		assertEquals("2.5", ((EditText) q4.findViewById(R.id.questionAnswerValue)).getText().toString());
		q4.findViewById(R.id.btnDone).performClick();
		done(q4);
		submitFromSummary(manager, "11111111-0000-4000-8000-000000000001");
		// Waits until the latest matching set on the server has the first submit's ID and the
		// edited third answer.
		Harness.waitFor("edited set on the server", () -> {
			JsonObject set = serverAnswers("11111111-0000-4000-8000-000000000001");
			return set.get("ID").getAsString().equals(answerSetID) && answer(set, Q + "03") != null
					&& answer(set, Q + "03").get("TextValue").getAsString().equals("Edited later");
		});
		// The server's list still holds a single set after the resubmission.
		assertEquals(1, Harness.server.getAnswers().size());
	}

	@Test
	public void noInterestEndsTheSurveyAtOnceAndReportsTheRestSkipped() throws Exception {
		ScreenQuestionnaireManager manager = startQuestionnaire("DEMO1", "B3005");
		ScreenQuestion q1 = next(manager, ScreenQuestion.class);
		// The first question must be answered.
		q1.findViewById(R.id.btnNextQuestion).performClick();
		assertFalse(q1.isFinishing());
		assertEquals(q1.getString(R.string.COMPULSORY_QUESTION_PROMPT), ShadowToast.getTextOfLatestToast());
		// Option 1 ends the survey, so the manager goes from this question straight to the
		// summary.
		choose(q1, 1);
		nextQuestion(q1);

		JsonObject set = submitFromSummary(manager, "11111111-0000-4000-8000-000000000001");
		// One answer only; both later questions and the section are reported skipped.
		assertEquals(1, set.getAsJsonArray("Answers").size());
		assertTrue(skipped(set, Q + "02") && skipped(set, Q + "10"));
		// skipped() only matches QuestionID entries, so the section's entry is checked by its
		// SectionID text.
		assertTrue(set.getAsJsonArray("SkippedQuestions").toString().contains("\"SectionID\":\"11111111-0003-4000-8000-000000000001\""));
	}

	@Test
	public void leavingAtTheFirstQuestionDropsTheUnsentAnswerSet() throws Exception {
		ScreenQuestionnaireManager manager = startQuestionnaire("DEMO1", "B3006");
		ScreenQuestion q1 = next(manager, ScreenQuestion.class);
		choose(q1, 0);
		q1.onBackPressed();
		// The positive button confirms leaving, which finishes the question with the set still
		// unsent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		done(q1);
		Harness.waitFor("questionnaire left", () -> manager.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());
		// No answer set remains stored after the manager cancels.
		assertEquals(0, CommonHelper.getDBManager(Harness.context()).getAnswerSetDao().countOf());
	}

	@Test
	public void thePagedSurveyShowsTheQuestionsThePageAsksForAndSubmitsWhatItHandsBack() throws Exception {
		ScreenContactInformation contact = scanLead("DEVICE1", "B3004");
		contact.findViewById(R.id.btnStartQuestionnaire).performClick();
		ScreenSurveyPage page = next(contact, ScreenSurveyPage.class);
		// The WebView is the first child of the content view's first child.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The page finished event is sent by hand, so the activity reacts as if the page had
		// loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/index.html");
		// The first question goes to the page as a handleJSON call that starts with the
		// questionnaire's name.
		Harness.waitFor("first question sent to the page", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("handleJSON('Quick feedback',"));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("What brought you here?"));

		// What the page's cordova.exec(...) calls reach: the stand-in's bridge.
		PluginManager bridge = (PluginManager) shadowOf(web).getJavascriptInterface("_cordovaNative");
		// exec gets service, action, callback ID and JSON arguments; append with [0] sends the
		// next question as an appendQuestion call ending ",1);".
		bridge.exec("SurveyPlugin", "append", "SurveyPlugin0", "[0]");
		Harness.waitFor("next question sent", () -> shadowOf(web).getLastEvaluatedJavascript().startsWith("appendQuestion("));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Follow-up wanted?"));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(",1);"));
		// invalidate only shows the prompt; the last script run is still appendQuestion, so
		// nothing was sent back to the page.
		bridge.exec("SurveyPlugin", "invalidate", "SurveyPlugin1", "[]");
		Harness.waitFor("prompt", () -> "An answer must be provided for this question.".equals(ShadowToast.getTextOfLatestToast()));
		// Handled actions answer no error to the page; unknown ones do.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("appendQuestion("));
		// An action the plugin does not handle makes it report failure (false) on that call's
		// callback ID.
		bridge.exec("SurveyPlugin", "rewind", "SurveyPlugin2", "[]");
		Harness.waitFor("error to the page", () -> shadowOf(web).getLastEvaluatedJavascript().startsWith("cordova.callbackFromNative(\"SurveyPlugin2\",false"));
		// The path is given under external storage, and the folder kept is the part after the
		// storage directory.
		bridge.exec("SurveyPlugin", "path", "SurveyPlugin3", "[\"" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/SurveyPhotos\"]");
		assertEquals("/SurveyPhotos", CommonHelper.PAGED_SURVEY_FOLDER);

		// answered hands back three answers: text, one option ID and a number; the page then
		// closes and the set goes to the server.
		bridge.exec("SurveyPlugin", "answered", "SurveyPlugin4", "[{\"Type\":0,\"QuestionID\":\"22222222-0001-4000-8000-000000000001\",\"TextValue\":\"The demo\"},"
				+ "{\"Type\":0,\"QuestionID\":\"22222222-0001-4000-8000-000000000002\",\"OptionalAnswersIDs\":[\"22222222-0002-4000-8000-000000000002\"]},"
				+ "{\"Type\":0,\"QuestionID\":\"22222222-0001-4000-8000-000000000003\",\"NumericValue\":1500}]");
		Harness.waitFor("page closed", () -> page.isFinishing());
		JsonObject set = serverAnswers("22222222-0000-4000-8000-000000000001");
		assertEquals("The demo", answer(set, "22222222-0001-4000-8000-000000000001").get("TextValue").getAsString());
		assertEquals("22222222-0002-4000-8000-000000000002", answer(set, "22222222-0001-4000-8000-000000000002").getAsJsonArray("OptionalAnswersIDs").get(0).getAsString());
		// The number 1500 arrives unchanged as NumericValue.
		assertEquals(1500, answer(set, "22222222-0001-4000-8000-000000000003").get("NumericValue").getAsInt());
	}
}
