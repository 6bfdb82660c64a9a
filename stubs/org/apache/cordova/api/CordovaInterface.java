/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface: what a plugin sees
 * of its host activity (only getActivity(), the member MyFair's plugin uses).
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
	public Activity getActivity();
}
