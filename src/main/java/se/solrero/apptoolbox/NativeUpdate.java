/*
 * Downloads an APK from a URL into the app cache, hands it to the system package installer, then
 * kills the app's own process. autoUpdate drives the sequence: downloadUpdate must return exactly
 * "OK" before the install intent is built, and appToolboxClose runs only after the installer
 * activity has been started. Each step reports failure as a string starting with NOK rather than
 * throwing.
 */
package se.solrero.apptoolbox;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NativeUpdate
{

	@JavascriptInterface
	public String autoUpdate(String aUpdateURL)
	{
		try {
            String download = downloadUpdate(aUpdateURL);
            if (!"OK".equals(download)) {
            	return download;
            }
            		
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		// FileProvider turns the cache file into a content URI; it needs a provider with this
    		// authority whose paths cover the cache directory, and the read-grant flag below lets
    		// the installer open it.
    		intent.setDataAndType(FileProvider.getUriForFile(App.mGap, "se.solrero.appToolbox.fileprovider", new File(App.mGap.getCacheDir(), "App.apk")), "application/vnd.android.package-archive");
    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		App.mGap.startActivity(intent);
            appToolboxClose();
        	return "OK";
        } catch (Exception e) {
        	return "NOK:" + e.toString();
        }
		
	}

	private String downloadUpdate(String aUpdateURL)
	{
		try 
        {  
            // Same fixed path that autoUpdate reads; an earlier copy is deleted before writing.
            File file = new File(App.mGap.getCacheDir(), "App.apk");
            try {
            	file.delete();
            } catch (Exception e) {
            	
            }
            URL url = new URL(aUpdateURL);
            HttpGet httpGet = new HttpGet(url.toURI());
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);
            // Any status other than 200 returns early with the status line, e.g. "NOK: HTTP/1.1
            // 404 Not Found", and no file is written.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	return "NOK: " + response.getStatusLine();
            }

            HttpEntity entity = response.getEntity();
            // BufferedHttpEntity reads the whole body into memory before the copy starts.
            BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
            InputStream input = b_entity.getContent();

            // Both streams close when the copy loop ends or throws; a throw lands in the outer
            // catch as NOK.
            try (input; FileOutputStream output = new FileOutputStream(file)) {
                final int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];

                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
		
            return "OK";

        } 
        catch (Exception e)
        {
        	return "NOK: " + e.toString();
        }
	}
	
	private String appToolboxClose()
	{
		try 
        {
			// Close the running app process
			Boolean lReturn = false;
			ActivityManager am = (ActivityManager)App.mGap.getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		    if(procInfos != null)
		    	for(int i = 0; i < procInfos.size(); i++)
		             if(procInfos.get(i).processName.equals("se.solrero.appToolbox"))
		             {
		                 int pid = procInfos.get(i).pid;
		                 android.os.Process.killProcess(pid);
		                 // Setting i to the list size ends the loop after the first process with
		                 // this name is killed.
		                 i = procInfos.size();
		                 lReturn = true;
		             }
		    
    		if (lReturn == true)
    			return "OK";
    		else
    			return "NOK";
        }
		catch (Exception e)
		{
			return "NOK: " + e.toString();
		}                
	}

}
