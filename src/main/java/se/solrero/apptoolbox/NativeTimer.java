/*
 * Exposes start and stop calls to page JavaScript that run one repeating Timer, whose ticks each
 * post a 'Timer' callback into the global web view; timer and isTimerOn carry the state between
 * the two calls.
 */
package se.solrero.apptoolbox;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.Timer;
import java.util.TimerTask;

public class NativeTimer {
	/**
	 * Tied to the Looper of the constructing thread, so loadUrl runs there rather than on the
	 * Timer thread.
	 */
	private final Handler handler = new Handler();
	private Timer timer = null;
	private boolean isTimerOn;

	@JavascriptInterface
	public String startTimer(String iTime) {
		String sReturn = "NOK";
		int iMaxTime = Integer.parseInt(iTime);
		
		try
		{
			if (!isTimerOn) {
				timer = new Timer();
				// Fires at once, then every iMaxTime ms; a period of zero or less makes schedule
				// throw, which the catch returns as NOK.
				timer.schedule(new TimerTask() { 
					public void run() { 
						handler.post(new Runnable() {
							public void run() {		
								App.globalView.loadUrl("javascript:{try{appToolbox.Native.Callback.NativeCallback('Timer','Timer ON');}catch(errJavaCallback){}}");				
							}
						});
					}
				}, 0, iMaxTime);
				isTimerOn = true;
				sReturn = "OK";
			} else {
				sReturn = "Timer is ON";
			}
		}
		catch (Exception e)
		{
			return sReturn;
		}
		
		
		return sReturn;
	}
	
	@JavascriptInterface
	public String stopTimer() {
		String sReturn = "NOK";
		
		try
		{
			if (timer != null) {
				if (isTimerOn) {
					timer.cancel();
					timer.purge();
					timer = null;
					isTimerOn = false;
					sReturn = "OK";
				}
			}
		}
		catch (Exception e)
		{
			return sReturn;
		}
		
		return sReturn;
	}
}
