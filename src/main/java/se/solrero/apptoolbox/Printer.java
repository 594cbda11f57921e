/*
 * Prints text with embedded images on a Bluetooth serial printer and manages bonded devices for
 * page JavaScript. Print resets state, connects through Connect2Device, splits the text at img
 * tags and writes each text block followed by its image via loadImageFile, then waits and calls
 * Disconnect. The adapter, device, socket and _btAddress fields are shared across these calls, and
 * btConnection clears them before and after each print.
 */
package se.solrero.apptoolbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer
{

	/*
	 * _btAdapter: the Android Bluetooth adapter
	 */
	BluetoothAdapter _btAdapter;
	BluetoothDevice device;
	/*
	 * _printerSocket: the RFCOMM socket connected to the printer
	 */
	protected BluetoothSocket _printerSocket;
	// Serial Port Profile UUID
	private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private String _btAddress; // the BT address of the printer
	/**
	 * Set only by Connect2Device and cleared by btConnection.
	 */
	private boolean _isConnected;
	private String _errorMessage; // error message returned if the connection is unsuccessful
	
	@JavascriptInterface
	public String Print(String sPrinterName, String sData, long lWaitTime, String sAddress)
	{
	    // Clears the address, socket and flags left by any previous call before validation starts.
	    btConnection();
	    
		if (sPrinterName == null)
		{
			sPrinterName = "";
		}
		
		if (sData == null)
		{
			sData = "";
		}
		
		if ("".equals(sData))
		{
			return "NOK: NO DATA";
		}
		
		// Zero and any value below 10 both fall back to 2000 ms, e.g. 5 becomes 2000 while 10 is
		// kept.
		if (lWaitTime == 0)
		{
			lWaitTime = 2000;
		}
		
		if (lWaitTime < 10)
		{
			lWaitTime = 2000;
		}
		
		if (sAddress == null)
		{
			sAddress = "";
		}
		
		// An explicit address overrides the name lookup in Connect2Device.
		if (!"".equals(sAddress))
		{
			_btAddress = sAddress;
		}
		
		// Either a name or an address is needed; after this check every name gets an insecure
		// attempt first and a secure attempt last.
		if ("".equals(sPrinterName) && "".equals(sAddress))
		{
			return "NOK: NO PRINTER SELECTED"; 
		}

		// Connect to printer
		// On system with more secure block certain devices. We need to use insecure connect.
		if(Connect2Device(sPrinterName, sAddress, true, false))
			System.out.println("CONNECTED");
		else if (sPrinterName.toUpperCase().startsWith("PB40")) {	
			// PB40: retry insecure with a longer wait, then secure
			if (Connect2Device(sPrinterName, sAddress, true, true))
				System.out.println("CONNECTED");
			else if (Connect2Device(sPrinterName, sAddress, false, false)) {
				System.out.println("CONNECTED");
			} else {
				System.out.println("NOT CONNECTED");
				return "NOK: NOT CONNECTED " + sAddress; 
			}
		}
		else if (Connect2Device(sPrinterName, sAddress, false, false))
			System.out.println("CONNECTED");
		else 
		{
			System.out.println("NOT CONNECTED");
			return "NOK: NOT CONNECTED " + sAddress; 
		}		
		
		String sImages = "";
		String sImagesTemp = "";
		try {
			// Each img tag, opening or closing, adds one entry to sImages, its src value or an
			// empty entry, each ended by a carriage return, so entry n pairs with the n-th tag.
			Pattern pattern = Pattern.compile("[<](/)?img[^>]*[>]");// match a img tag
			Matcher matcher = pattern.matcher(sData);
			    
			while (matcher.find()) 
			{
				String result = matcher.group();
				
				// get only the src information
				Pattern pattern2 = Pattern.compile("<img[^>]*src\\s*=\\s*\"([^\"]*)");// match only src
				Matcher matcher2 = pattern2.matcher(result);
				
				sImagesTemp = "";
				
				if (matcher2.find()) 
				{
					String sSrc = matcher2.group();
					
					// When no quoted attribute precedes src, splitting the matched text on quotes
					// puts the value at index 1; an empty src leaves no index 1, and the catch
					// records an empty entry.
					String[] arrSrc = sSrc.split("\"");
					try
					{
						sImagesTemp += arrSrc[1] + "\r";
					} catch(Exception e)
					{
						sImagesTemp += "\r";
					}
					
					sImages += sImagesTemp; 
				}
				else
				{
					sImages += "\r"; // no src: no image at this place
				}
				
				// The matcher keeps scanning the original text, so replacing every tag with the
				// SPLITITEM marker on each pass does not disturb later matches.
				sData=sData.replaceAll("[<](/)?img[^>]*[>]", "<SPLITITEM>");
			 }
		} catch (Exception e) {}
		
		try
		{
			// The -1 limit keeps trailing empty strings, so n tags give n+1 blocks and n+1 image
			// entries, the last empty; e.g. 'A<img src="x">B' gives blocks A and B and images x
			// and empty.
			String[] arrPrintBlocks = sData.split("<SPLITITEM>", -1);
			String[] arrImagesPrint = sImages.split("\r", -1);
			
			try
			{
				for(int i = 0; i < arrPrintBlocks.length; i++) 
	            {
					
					_printerSocket.getOutputStream().write(arrPrintBlocks[i].getBytes());
					// Do we have a image
					if (arrImagesPrint[i] != null) 
					{
						// Split never yields null entries, so every block is followed by a
						// loadImageFile call, which writes only when its text decodes to a bitmap.
						loadImageFile(sPrinterName, arrImagesPrint[i]);
					}
	            }
			} catch(Exception e)
			{
				e.printStackTrace();
				// A failed write closes the socket and resets state before reporting.
				Disconnect();
                return "NOK: ERROR WHEN PRINT";
			}
		}
		catch (Exception e) {}
		
		// let a little time pass for thermal printer if we want to disconnect
		try
		{
			Thread.sleep(lWaitTime);
		} catch (InterruptedException e)
		{
		}

		try {
			Disconnect();
		} catch (Exception e) {}
		
		return "OK";
	}
	
	@JavascriptInterface
	public String getPrinters(String sDeviceName)
	{
		// Stays "none" when there is no adapter, it cannot be enabled, or no device is bonded;
		// otherwise it becomes "name<item>address<newrow>" for each bonded device.
		String sReturn = "none";
		String sData = "";
		
		try {
            
    		// Stored in the shared App.mBtAdapter, which doDiscovery also uses.
    		App.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    		_errorMessage = "";// clear error
    		    
    		if (App.mBtAdapter == null){// No BT module
    			return sReturn;
    		}
    		    
    		if (!App.mBtAdapter .isEnabled())
    		{ // redundancy check to make sure BT is enabled
    			App.mBtAdapter.enable(); // may need to wait longer...
    			try {
    				Thread.sleep(2000);} catch (InterruptedException e) {}
    		}
    		    
    		if (!App.mBtAdapter.isEnabled())
    		{ // Failed to turn on BT adapter
    			return sReturn;
    		}
    		else
    		{ // list the bonded devices
    				Set<BluetoothDevice> devices = App.mBtAdapter.getBondedDevices();
    		        
    		        if(devices.size() > 0)
    		        {
    		        	
    		        		sData = "";
    		                for (BluetoothDevice device : devices)
    		                {
    		                    _btAddress = device.getAddress();
    		                    System.out.println("FOUND printer: " + device.getName() + " ["+_btAddress+"]");
    		                    sData +=  device.getName() + "<item>" + _btAddress + "<newrow>";
    		                }
    		                
    		            sReturn = sData;
    		        }
    		}
        } catch (Exception e) { }
		        // Reached only when no early return fired, so discovery restarts after a listing
		        // or an exception, but not when Bluetooth is absent or stays off.
		        doDiscovery();
		
		return sReturn;
	}
	
    private void doDiscovery() {
        // If we're already discovering, stop it
        if (App.mBtAdapter.isDiscovering()) {
        	App.mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        App.mBtAdapter.startDiscovery();
    }
	
	
	/**
	 * Returns whether an RFCOMM socket to the printer connected; lInsecure picks the
	 * reflection-based insecure socket and lLongWait lengthens the enable wait from 2000 to 4000
	 * ms and the scan wait from 500 to 2000 ms. With an empty sAddress the address comes from
	 * bonded devices whose name starts with sDeviceName, the last match winning; with no match
	 * _btAddress keeps its earlier value and, when that is empty, no connection is attempted.
	 */
	private boolean Connect2Device(String sDeviceName, String sAddress, boolean lInsecure, boolean lLongWait)
	{
		
		_isConnected = false;// initialize
		
		try {
			_btAdapter = BluetoothAdapter.getDefaultAdapter();
			_errorMessage = "";// clear error
			
			if (_btAdapter == null){// No BT module
				return _isConnected;
			}
			
			if (!_btAdapter.isEnabled())
			{ // redundancy check to make sure BT is enabled
				_btAdapter.enable(); // may need to wait longer...
				try {
					if (!lLongWait)
					{
						Thread.sleep(2000);
					} else
					{
						Thread.sleep(4000);
					}
					
				} catch (InterruptedException e) {}
			}
			
			if (!_btAdapter.isEnabled())
			{ // Failed to turn on BT adapter
				return _isConnected;
			}
			
			if ("".equals(sAddress))
			{
			// look up the printer's address among the bonded devices
				Set<BluetoothDevice> devices = _btAdapter.getBondedDevices();
		        if(devices.size()>0){
		                for(BluetoothDevice device : devices){
		                    if(device.getName().startsWith(sDeviceName)) {
		                            _btAddress = device.getAddress();
		                            System.out.println("FOUND printer: " + device.getName() + " ["+_btAddress+"]");
		                    }
		                }
		        }
			} else {
				_btAddress = sAddress;
			}
			
			if (!"".equals(_btAddress))
			{
				
				_btAdapter.startDiscovery();
				if (!lLongWait)
				{
					Thread.sleep(500); // Time for searching and finding devices
				} else
				{
					Thread.sleep(2000); // Time for searching and finding devices	
				}
				
			// lookup for device handler
				device = _btAdapter.getRemoteDevice(_btAddress);
				try {			
					// create a RFCOMM (SPP) connection => Serial Port Profile
					// Stop looking for new BT devices
					_btAdapter.cancelDiscovery();

					if (lInsecure)
					{
						
						try
						{
							System.out.println("INFO: Test 1"); // Try insecure socket via reflection
							// The insecure socket method is looked up by reflection and invoked
							// with the serial port UUID; connect blocks until it succeeds or
							// throws.
							Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] {UUID.class});
							m.setAccessible(true);
							_printerSocket = (BluetoothSocket) m.invoke(device, SerialPortServiceClass_UUID);
							
							System.out.println("INFO: m " + m.toString());
							System.out.println("INFO: Start Connect");
							_printerSocket.connect();
							System.out.println("INFO: after Connect");
							_isConnected = true;
							System.out.println("INFO: no error");
							
							} catch (NullPointerException e) {
							    e.printStackTrace();
							    System.out.println("INFO: " + e.getMessage());
							    System.out.println("ERROR: " + e.getMessage());
							} catch (IllegalAccessException e) {
							    e.printStackTrace();
							    System.out.println("INFO: " + e.getMessage());
							    System.out.println("ERROR: " + e.getMessage());
							} catch (IllegalArgumentException e) {
							    e.printStackTrace();
							    System.out.println("INFO: " + e.getMessage());
							    System.out.println("ERROR: " + e.getMessage());
							} catch (IOException e) {
							    e.printStackTrace();
							    System.out.println("INFO: " + e.getMessage());
								System.out.println("ERROR: " + e.getMessage());
								_printerSocket.close();
							}						
					}
					
					
					// Runs only for secure attempts; a failed insecure attempt returns false here
					// and leaves the fallback to Print.
					if (!_isConnected && !lInsecure)
					{
						System.out.println("INFO: Test 2"); // Lets try
								 // createRfcommSocketToServiceRecord
						_printerSocket = device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
						System.out.println("INFO: Start Connect");
						_printerSocket.connect();
						System.out.println("INFO: after Connect");
						_isConnected = true;
						System.out.println("INFO: no error");
					} 
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("INFO: " + e.getMessage());
					System.out.println("ERROR: " + e.getMessage());
					if (_printerSocket != null) _printerSocket.close();
				}
			}
		} catch (Exception e) {
				System.out.println("ERROR: " + e.getMessage());
			}
		
		return _isConnected;
		
	}
	
	public void Address(String sAddress)
	{
		_btAddress = sAddress;
	}
	
	/**
	 * Print calls this first and Disconnect calls it last, so each print starts from an empty
	 * address and no socket.
	 */
	public void btConnection() {
		_btAddress = "";
		
		_errorMessage = "";// clear error
		_isConnected = false; // clear connection flag
		_btAdapter = null;
		device = null;
		_printerSocket = null;
	}
	
	/**
	 * Returns true only when both closes succeed; state is reset whatever the outcome.
	 */
	public boolean Disconnect() {
		boolean lResult;
		
		lResult = false; // initialize
		try {
			_printerSocket.getOutputStream().close();
			_printerSocket.close();
			lResult = true;
			_printerSocket = null; // we don't have one.
		} catch (IOException e) {
	    	lResult = false;
		}
		
		btConnection(); // Be prepared for another connection.
		
	    return lResult;
	}
	
	public String ErrorMessage() {
		return _errorMessage;
	}
	
	public boolean isConnected() {
		return _isConnected;
	}

	/**
	 * Returns true at once for an already bonded device; otherwise sets the PIN and then requests
	 * bonding, returning createBond's result, or false on any exception. An invalid address
	 * returns false before the device is looked up.
	 */
	@JavascriptInterface
	public static boolean pair(String sAddress, String sPIN) 
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		String btAddress = sAddress;
	    btAdapter.cancelDiscovery();
	    if(!btAdapter.isEnabled()) {
	        btAdapter.enable();
	    }
	    if (!BluetoothAdapter.checkBluetoothAddress(btAddress)) {
	        
	    	System.out.println("INFO: no adress");
	    	return false;
	    }
	    BluetoothDevice device = btAdapter.getRemoteDevice(btAddress);
	    int PairingResult;
	   
	    
	    PairingResult = device.getBondState();
	    if(PairingResult != BluetoothDevice.BOND_BONDED) {
	        try {
	        	setPin(device.getClass(), device, sPIN); // Start Pairing
	        	boolean bonding = createBond(device.getClass(), device); // Try to bond
	        	
	            System.out.println("INFO: setpin ok");
	            return bonding;
	        } catch (Exception e) {
	            System.out.println("INFO: setpin nok");
	            e.printStackTrace();
	            return false;
	        }
	    } else {
	        return true;
	    }
	}

	/**
	 * Calls the device's createBond through reflection and unboxes its Boolean result.
	 */
	public static boolean createBond(Class btClass,BluetoothDevice device)
            throws Exception        
    {
	     Method createBondMethod = btClass.getMethod("createBond");
	     Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	     System.out.println("INFO: createBond: " + returnValue.toString());
	     return returnValue.booleanValue();
    }

	public static boolean setPin(Class btClass,BluetoothDevice device, String strPin) throws Exception
	{
	     try {
	    	 Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
	      	 Boolean returnValue;

	    	// An empty PIN is passed as a null byte array rather than as zero bytes.
	    	if ("".equals(strPin))
	    	{ // This moves straight to an established pairing
		    	 byte[] pinNull = null;
		     returnValue = (Boolean) setPinMethod.invoke(device,new Object[]{pinNull});
	    	} else {
	    		 byte[] pinBytes = strPin.getBytes();
	             returnValue = (Boolean) setPinMethod.invoke(device,new Object[]{pinBytes});
	    	}

	     System.out.println("INFO: returnValue: " + returnValue.toString());
	     return returnValue.booleanValue();
	     } catch (SecurityException e) {
				e.printStackTrace();
	     } catch (IllegalArgumentException e) {
				e.printStackTrace();
	     } catch (Exception e) {
				e.printStackTrace();
	     }
	     // Reached only when the reflection lookup or the call throws; the trace is printed and
	     // false returned.
	     return false;
	}

	/**
	 * Decodes the text after the first comma, so a prefix ending in a comma is dropped and text
	 * without a comma is used whole. Names containing STAR get a 576-wide image and ESC/POS data;
	 * all others get 832 and raster data. Bytes are written only when the decode yields a bitmap
	 * and more than one byte of print data, followed by a 1.5 s pause. Always returns an empty
	 * string.
	 */
	public String loadImageFile(String sPrinterName, String sImageSrc) throws IOException {
		System.out.println(sImageSrc);
		
		byte[] decodedBytes = Base64Coder.decode(sImageSrc.substring(sImageSrc.indexOf(",") + 1));
		int iImageWidth;
		if ( sPrinterName.toUpperCase().indexOf("STAR") != -1 )
		{
			iImageWidth = 576;
		}
		else
		{
			iImageWidth = 832;
		}

		if (decodedBytes.length > 0)
		{
			Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				
			if (decodedImage != null)
			{
				byte[] imageData = null;
				if ( sPrinterName.toUpperCase().indexOf("STAR") != -1)
				{ 
					StarBitmap starbitmap = new StarBitmap(decodedImage, false, iImageWidth);
					imageData = starbitmap.getImageEscPosDataForPrinting();
				}
				else
				{
					StarBitmap starbitmap = new StarBitmap(decodedImage, false, iImageWidth);
					imageData = starbitmap.getImageRasterDataForPrinting_notStar();
				}
				// Write to the OutPutStream
				if (imageData.length > 1) 
				{
					_printerSocket.getOutputStream().write(imageData);
					try {Thread.sleep(1500);} catch (InterruptedException e){}	
				}
			}
		}
			
		return "";

	}	
}
