/*
 * Reacts to a tapped OneSignal notification by waiting a delay and then forwarding its extra data
 * to page JavaScript through App.mApp.sendJavascript. The delayed runnable optionally relaunches
 * the app, then sends either an SMS callback or, failing that, a PushNotification callback
 * carrying the data plus three added flags. App.activeApp is read when the tap arrives for the
 * delay and the flag, but read again inside the runnable for the SMS check.
 */
package se.solrero.apptoolbox;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class OneSignalReceiver implements OneSignal.OSNotificationOpenedHandler {
	private Application application;
	
	
	public OneSignalReceiver (Application app) {
		this.application = app;
	}
	
	public void notificationOpened(OSNotificationOpenedResult result) {
        final JSONObject data = result.getNotification().getAdditionalData();
        Boolean AppInFocus = false;
        Boolean activeApp = App.activeApp;
        
        // Set delay 
        int iDelay = 9000;
        // With AppInFocus fixed to false, this resolves to 4000 ms when App.activeApp is true and
        // 9000 ms otherwise.
        if (AppInFocus == true) {
        	iDelay = 4000;
        	if (activeApp == true) {
        		iDelay = 2000;	
        	}
        } else if (activeApp == true) {
        	iDelay = 4000;
        }

        // new Handler() uses the calling thread's Looper, so the runnable runs back on that thread
        // after iDelay ms.
        new Handler().postDelayed(new Runnable()
        {
        	public void run()
        	{
        		Boolean Silent = false;
        		Boolean launchApp = false;
        		String sSMSMessage = "";
        		String sCommand = "";
        		String jsonString = null;
        		
	        	
	            if (data != null) {
	    			if(data.optString("Silent", "false").equalsIgnoreCase("true"))
	    			    Silent = true;
	    			if(data.optString("StartApp", "false").equalsIgnoreCase("true"))
					        launchApp = true;
					sSMSMessage = data.optString("smsMessage","");
					sCommand = data.optString("Command","");
					try {
				        data.put("AppInFocusWhenPush", AppInFocus);
				        data.put("isClickedPush", true);
				        data.put("activeApp", activeApp);
				        jsonString = data.toString();
				    } catch (Exception e) {}
	    		
		    		if(jsonString != null)
		            {	
		            	Log.i("OneSignalExample", "jsonString: " + jsonString);
		            }
	    		
	            }
	          

	            if (launchApp)
	            	startApp();

	            // SMS message takes precedence over a command
				if (sSMSMessage.length() > 5)
				{
					if (App.activeApp)
					{
					    try
					    {
							// Backslashes are escaped first so the backslashes added for quotes,
							// newlines and carriage returns are not doubled; the text lands inside
							// a double-quoted JavaScript string.
							App.mApp.sendJavascript("appToolbox.Native.Callback.NativeCallback('SMS', \"" + sSMSMessage.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\");");
						} catch (Exception e)
						{	
						}
					} 
						
				}
				else if ((sCommand.length() > 0))
				{
				    try
				    {
				    	// JSONObject.toString already writes newlines as escape sequences, so only
				    	// backslash and quote are escaped here.
				    	App.mApp.sendJavascript("appToolbox.Native.Callback.NativeCallback('PushNotification', \"" + jsonString.replace("\\", "\\\\").replace("\"", "\\\"") + "\");");
					} catch (Exception e)
					{	
					}
				}
        	}

        }, iDelay);
    }
	
	private void startApp() 
	{
	  Intent LaunchScreenIntent = new Intent(application, App.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	  application.startActivity(LaunchScreenIntent);
	}

}
