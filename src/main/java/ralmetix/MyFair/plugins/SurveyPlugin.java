/*
 * Cordova plugin through which the survey web page drives its host activity, which must be a
 * ScreenSurveyPage for the append and answered actions. execute matches the action name
 * case-insensitively. UI work is posted to the activity's UI thread, while path stores a folder
 * preference directly on the calling thread.
 */
package ralmetix.MyFair.plugins;

import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.ui.ScreenSurveyPage;
import ralmetix.MyFair.webservice.GsonUtils;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SurveyPlugin extends CordovaPlugin {

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Returns true once the action is dealt with (an unknown one is answered with an error); false
	 * when handling it threw.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		boolean status = true;
		int lastIndex;
		try {
			if (action.equalsIgnoreCase("close")) {
				this.cordova.getActivity().finish();
			} else if (action.equalsIgnoreCase("append")) {
				// Expects a single number: for args [3] the brackets are stripped to "3", while
				// [3,4] gives "3,4", whose NumberFormatException lands in the catch below.
				lastIndex = Integer.parseInt(args.toString().replace("[", "").replace("]", ""));
				cordova.getActivity().runOnUiThread
						(new AppendQuestion(lastIndex));
			} else if (action.equalsIgnoreCase("answered")) {
				// Gson parses the whole args array as an array of answers.
				final QuestionnaireAnswer[] answers = GsonUtils.createGson().fromJson(args.toString(), QuestionnaireAnswer[].class);
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A missing or empty answer set closes the survey instead of submitting
						// it.
						if (answers != null && answers.length > 0) {
							((ScreenSurveyPage) cordova.getActivity()).submitQuestionnaire(answers);
						} else {
							cordova.getActivity().finish();
						}
					}
				});
			}else if(action.equalsIgnoreCase("path")){
                // Backslashes are removed and everything up to and including the external storage
                // root is cut off, so "/storage/emulated/0/Survey" with that root becomes
                // "/Survey". A path that does not contain the root is kept whole.
                String pathArg=args.getString(0).replace("\\", "");
                String extStorage=Environment.getExternalStorageDirectory().getAbsolutePath();
                int rootIndex=pathArg.indexOf(extStorage);
                if(rootIndex>=0){
                    pathArg=pathArg.substring(rootIndex+extStorage.length(),pathArg.length());
                }
                PreferenceHelper.editPreference(cordova.getActivity().getApplicationContext(), "photoFolder", pathArg);
                // The cached folder is read back from preferences so it matches the value just
                // stored.
                CommonHelper.PAGED_SURVEY_FOLDER=PreferenceHelper.getPreferenceStringValue(cordova.getActivity().getApplicationContext(), "photoFolder");
			}else if(action.equalsIgnoreCase("invalidate")){
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(cordova.getActivity().getApplicationContext(), "An answer must be provided for this question.", Toast.LENGTH_LONG).show();
					}
				});
			}
			else {
				callbackContext.error("Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and the base class decides the return value.
			status = super.execute(action, args, callbackContext);
		}
		return status;
	}

	/**
	 * Carries the parsed index onto the UI thread for appendQuestion.
	 */
	private class AppendQuestion implements Runnable {
		private int lastIndex;

		public AppendQuestion(int lastIndex) {
			this.lastIndex = lastIndex;
		}

		@Override
		public void run() {
			((ScreenSurveyPage) cordova.getActivity()).appendQuestion(lastIndex);
		}
	}
}
