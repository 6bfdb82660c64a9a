/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.DroidGap (no registry serves that
 * version): an Activity holding a JavaScript-enabled WebView that loads the app's page, shows the
 * "splashscreen" drawable while it loads, runs statements sent from native code in the page, and
 * hands the page's plugin calls to the plugins of res/xml/config.xml (api.PluginManager).
 * Only the members MyFair calls are here.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.apache.cordova.api.PluginManager;

import java.util.ArrayList;
import java.util.List;

public class DroidGap extends Activity {

	private WebView appView;
	private ImageView splash;
	private boolean pageLoaded = false;
	// Statements sent before the page has finished loading run once it has.
	private final List<String> pendingStatements = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		// The page calls _cordovaNative.exec(service, action, callbackId, argsJson).
		appView.addJavascriptInterface(new PluginManager(this), "_cordovaNative");
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pageLoaded = true;
				for (String statement : pendingStatements)
					appView.evaluateJavascript(statement, null);
				pendingStatements.clear();
			}
		});
		splash = new ImageView(this);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splash.setVisibility(View.GONE);
		FrameLayout root = new FrameLayout(this);
		root.addView(appView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
	}

	/** As in Cordova 2.x, properties are kept as extras of the activity's intent. */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Loads the page, showing the "splashscreen" drawable (if set) for the given milliseconds. */
	public void loadUrl(String url, int time) {
		int splashscreen = getIntent().getIntExtra("splashscreen", 0);
		if (splashscreen != 0) {
			splash.setImageResource(splashscreen);
			splash.setVisibility(View.VISIBLE);
			splash.postDelayed(new Runnable() {
				@Override
				public void run() {
					splash.setVisibility(View.GONE);
				}
			}, time);
		}
		pageLoaded = false;
		appView.loadUrl(url);
	}

	/** Runs a JavaScript statement in the page, on the UI thread; callable from any thread. */
	public void sendJavascript(final String statement) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pageLoaded)
					appView.evaluateJavascript(statement, null);
				else
					pendingStatements.add(statement);
			}
		});
	}

	/** The activity a plugin works in. */
	public Activity getActivity() {
		return this;
	}
}
