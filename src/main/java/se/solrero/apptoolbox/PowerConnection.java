package se.solrero.apptoolbox;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

/*
 * The power status for the page: kept in the default preference "powerStatus",
 * the one PowerDetectReceiver writes while the app is inactive.
 */
public class PowerConnection {

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.mApp);
	}

	public void setPowerStatus(String sStatus) {
		preferences().edit().putString("powerStatus", sStatus).commit();
	}

	@JavascriptInterface
	public String getPowerStatus() {
		return preferences().getString("powerStatus", "");
	}
}
