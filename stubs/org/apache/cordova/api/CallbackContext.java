/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CallbackContext: answers one call of
 * the page by running the page's cordova.callbackFromNative(callbackId, ok, message).
 * Only error(...), the member MyFair calls, is here.
 */
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONObject;

public class CallbackContext {

	private final String callbackId;
	private final DroidGap droidGap;

	public CallbackContext(String callbackId, DroidGap droidGap) {
		this.callbackId = callbackId;
		this.droidGap = droidGap;
	}

	public void error(String message) {
		droidGap.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ",false," + JSONObject.quote(message) + ");");
	}
}
