/*
 * Cordova activity that loads the web app and exposes native objects to it as JavaScript
 * interfaces. It publishes itself and the web view in static fields for other classes and sets up
 * OneSignal push handling. It forwards start and stop, barcode results and location permission
 * results to the JavaScriptCallback it creates.
 */
package se.solrero.apptoolbox;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.onesignal.OneSignal;
import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.dialogs.NoLocPermDialog;
import com.talrivel.addthingsservice.javascript.JavaScriptCallback;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import se.solrero.appToolbox.R;

/*
 * The Cordova shell: hosts the web app and hands it the native jobs through JavaScript interfaces.
 */
public class App extends CordovaActivity {
	/**
	 * Set in onCreate, so these stay null until the activity has been created.
	 */
	public static CordovaWebView globalView;
	public static App mGap;
	public static App mApp;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean activeApp = false;
	public static BluetoothAdapter mBtAdapter;

	private JavaScriptCallback addThingsService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGap = this;
		mApp = this;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Cordova's init creates appView, so every later use of appView depends on this call
		// coming first.
		init();
		globalView = appView;
		WebView webView = (WebView) appView.getView();
		addThingsService = new JavaScriptCallback(this, webView);
		// The second argument is the global name the page's JavaScript uses to reach the object.
		webView.addJavascriptInterface(addThingsService, "AddThingsService");
		webView.addJavascriptInterface(new NativeTimer(), "NativeTimer");
		webView.addJavascriptInterface(new PowerConnection(), "PowerConnection");
		webView.addJavascriptInterface(new Printer(), "Printer");
		webView.addJavascriptInterface(new NativeUpdate(), "NativeUpdate");

		OneSignal.initWithContext(this);
		OneSignal.setAppId(getString(R.string.onesignal_app_id));
		OneSignal.setNotificationOpenedHandler(new OneSignalReceiver(getApplication()));

		// Loaded last because WebView interfaces added with addJavascriptInterface appear only on
		// pages loaded afterwards.
		loadUrl(launchUrl);
	}

	@Override
	protected void onStart() {
		super.onStart();
		addThingsService.onActivityStart();
	}

	@Override
	protected void onStop() {
		// Notified before super.onStop, mirroring onStart, where it is notified after
		// super.onStart.
		addThingsService.onActivityStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == JavaScriptCallback.BARCODE_REQUEST) {
			// Passes null when the capture was cancelled or returned no intent.
			addThingsService.onBarcodeCaptured(resultCode == RESULT_OK && intent != null ? intent.getStringExtra(BarcodeCaptureActivity.BARCODE) : null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == JavaScriptCallback.LOCATION_PERMISSION_REQUEST) {
			// Any one denied result shows the dialog once and stops; an empty grantResults, as on
			// an interrupted request, shows nothing.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					NoLocPermDialog.showNoLocationPermDialog(this);
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeApp = true;
	}

	@Override
	protected void onPause() {
		activeApp = false;
		super.onPause();
	}

	public void sendJavascript(String statement) {
		// Runs the statement in the page by loading it as a javascript: URL.
		appView.loadUrl("javascript:" + statement);
	}
}
