package se.solrero.apptoolbox;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import se.solrero.appToolbox.R;

/*
 * The Cordova shell: hosts the web app and hands it the native jobs through JavaScript interfaces.
 */
public class App extends CordovaActivity {
	public static CordovaWebView globalView;
	public static App mGap;
	public static App mApp;
	public static boolean activeApp = false;
	public static BluetoothAdapter mBtAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGap = this;
		mApp = this;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		init();
		globalView = appView;
		WebView webView = (WebView) appView.getView();
		webView.addJavascriptInterface(new NativeTimer(), "NativeTimer");
		webView.addJavascriptInterface(new PowerConnection(), "PowerConnection");
		webView.addJavascriptInterface(new Printer(), "Printer");
		webView.addJavascriptInterface(new NativeUpdate(), "NativeUpdate");

		OneSignal.initWithContext(this);
		OneSignal.setAppId(getString(R.string.onesignal_app_id));
		OneSignal.setNotificationOpenedHandler(new OneSignalReceiver(getApplication()));

		loadUrl(launchUrl);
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
		appView.loadUrl("javascript:" + statement);
	}
}
