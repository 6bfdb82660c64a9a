/*
 * Stand-in for Apache Cordova 2.x's JavaScript-to-native bridge (org.apache.cordova.api.
 * PluginManager with its exposed exec): the page's cordova.exec(...) reaches exec(...) here,
 * which creates the plugin registered under that service name in res/xml/config.xml
 * (<plugin name="..." value="class"/>) once, and hands it the action and its JSON arguments.
 */
package org.apache.cordova.api;

import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class PluginManager {

	private final DroidGap droidGap;
	private final HashMap<String, String> pluginClasses = new HashMap<String, String>();
	private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public PluginManager(DroidGap droidGap) {
		this.droidGap = droidGap;
		int configId = droidGap.getResources().getIdentifier("config", "xml", droidGap.getPackageName());
		XmlResourceParser config = droidGap.getResources().getXml(configId);
		try {
			for (int event = config.getEventType(); event != XmlPullParser.END_DOCUMENT; event = config.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(config.getName()))
					pluginClasses.put(config.getAttributeValue(null, "name"), config.getAttributeValue(null, "value"));
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unreadable res/xml/config.xml", ex);
		} finally {
			config.close();
		}
	}

	/** Called by the page; an unknown service or action answers the page's error callback. */
	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String argsJson) {
		CallbackContext callbackContext = new CallbackContext(callbackId, droidGap);
		try {
			CordovaPlugin plugin = plugins.get(service);
			if (plugin == null && pluginClasses.containsKey(service)) {
				plugin = (CordovaPlugin) Class.forName(pluginClasses.get(service)).newInstance();
				plugin.cordova = droidGap;
				plugins.put(service, plugin);
			}
			if (plugin == null)
				callbackContext.error("Class not found: " + service);
			else if (!plugin.execute(action, new JSONArray(argsJson), callbackContext))
				callbackContext.error("Invalid action: " + action);
		} catch (Exception ex) {
			callbackContext.error(String.valueOf(ex));
		}
	}
}
