package se.solrero.apptoolbox;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
            downloadUpdate(aUpdateURL);
            appToolboxClose();
            		
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/App.apk")), "application/vnd.android.package-archive");
    		App.mGap.startActivity(intent);
        	return "OK";
        } catch (Exception e) {
        	return "NOK:" + e.toString();
        }
		
	}

	private String downloadUpdate(String aUpdateURL)
	{
		try 
        {  
            File file = new File(Environment.getExternalStorageDirectory() + "/App.apk");
            try {
            	file.delete();
            } catch (Exception e) {
            	
            }
            URL url = new URL(aUpdateURL);
            HttpGet httpGet = new HttpGet(url.toURI());
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);

            HttpEntity entity = response.getEntity();
            BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
            InputStream input = b_entity.getContent();

            String filePath = Environment.getExternalStorageDirectory() + "/";
            File dir = new File(filePath);
            dir.mkdirs();
            File afile=new File(dir, "App.apk");
            FileOutputStream output = new FileOutputStream(afile);
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            int read;
            while ((read = input.read(buffer)) != -1) {
			  output.write(buffer, 0, read);
            }
                      
            output.close();
            input.close();
		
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
		             if("se.solrero.appToolbox".matches(procInfos.get(i).processName))
		             {
		                 int pid = android.os.Process.getUidForName(procInfos.get(i).processName);
		                 android.os.Process.killProcess(pid);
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
