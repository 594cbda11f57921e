/*
 * Handles power connected and disconnected broadcasts: when App.activeApp is true the change goes
 * to PowerConnection and a ScreenON or ScreenOFF callback is posted to the web view, otherwise it
 * is stored as the string preference powerStatus, "true" or "false". Any other action is ignored.
 */
package se.solrero.apptoolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PowerDetectReceiver extends BroadcastReceiver {
    public SharedPreferences app_preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {

        // Must be set before setPreference runs, since that method reads this field.
        app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String action = intent.getAction();
		PowerConnection p = new PowerConnection();
		 
		 if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			 if (App.activeApp) {
				 p.setPowerStatus("true");
				 screenOn();
			 } else {
				 setPreference("powerStatus","true");
		     }

		 } else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			 if (App.activeApp) {
				 p.setPowerStatus("false");
				 screenOff();
			 } else {
				 setPreference("powerStatus","false");
		     }
		 }
		 
		
	}
	
	
	public static void screenOn() {
		// Posting through the view queues loadUrl on the thread that owns the web view.
		App.globalView.getView().post(new Runnable() {
	        @Override
	        public void run() {
	            App.globalView.loadUrl("javascript:{try{appToolbox.Native.Callback.NativeCallback('ScreenON','');}catch(errJavaCallback){}}");        
	        }
	    });
	}
	
	public static void screenOff() {
		App.globalView.getView().post(new Runnable() {
	        @Override
	        public void run() {
	            App.globalView.loadUrl("javascript:{try{appToolbox.Native.Callback.NativeCallback('ScreenOFF','');}catch(errJavaCallback){}}");        
	        }
	    });
	}
	
	public void setPreference(String sName, String sValue) {
		SharedPreferences.Editor prefsEditor = app_preferences.edit();
		
		prefsEditor.putString(sName, sValue);
		// applies changes
		prefsEditor.commit();
	}

}
