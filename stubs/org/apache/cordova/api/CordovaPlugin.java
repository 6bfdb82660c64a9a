/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaPlugin: the base of a plugin
 * that PluginManager creates from res/xml/config.xml and hands the page's calls to. Only the
 * members MyFair's SurveyPlugin uses or overrides are here.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	/** The host activity, set by PluginManager when it creates the plugin. */
	public DroidGap cordova;

	/** Handles an action called from the page; false means the action is not known. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onNewIntent(Intent intent) {
	}
}
