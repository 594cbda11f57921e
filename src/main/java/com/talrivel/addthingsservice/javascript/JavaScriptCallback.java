/*
 * Exposes native settings, permission prompts, the listener service and Bluetooth searches to a
 * page loaded in a WebView, through methods annotated for JavaScript. Many calls return a short
 * status string at once, while their real results arrive later: respondCallback builds a
 * javascript: URL that calls a named page callback, and posts it to the WebView's UI thread. The
 * hosting activity must call onActivityStart and onActivityStop, so that the ServiceConnection
 * binds and unbinds the ListenerService. The service reference that binding sets is shared by all
 * Bluetooth calls, and each call reports SERVICE_REQUIRED_TO_USE_THIS while it is null. Persistent
 * options go through SharedPrefHelper and survive the binding.
 */
package com.talrivel.addthingsservice.javascript;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;
import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;
import com.talrivel.addthingsservice.callbacks.BeaconScanCallback;
import com.talrivel.addthingsservice.callbacks.OnBeaconFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.OnTunstallFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.StatelessBeaconSearchCallback;
import com.talrivel.addthingsservice.callbacks.StatelessTunstallSearchCallback;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.services.ListenerService;
import com.talrivel.addthingsservice.tasks.SendGpsTask;
import com.talrivel.addthingsservice.tasks.SendStartEvent;
import com.talrivel.addthingsservice.tunstall.types.AceConfiguration;
import com.onesignal.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

public class JavaScriptCallback {

    /**
     * Held weakly, so that once the WebView is collected, respondCallback silently drops messages
     * instead of keeping the view alive.
     */
    private WeakReference<WebView> webView;
    private static final String TAG = "JavaScriptCallback";
    public static final int LOCATION_PERMISSION_REQUEST = 34;
    public static final int BARCODE_REQUEST = 9002;
    /**
     * The application context, used for preferences, system services and service binding, because
     * these calls must not depend on a single activity instance.
     */
    private Context context;
    /**
     * Set in onServiceConnected and cleared on disconnect, stop or stopService. Several methods
     * copy it into a local first, so that a null written by another thread cannot slip in between
     * the null check and its use.
     */
    private volatile ListenerService service = null;
    /**
     * A strong reference, needed for dialogs, permission requests and starting activities, because
     * these require an activity rather than the application context.
     */
    private Activity activity ;

    /**
     * Binding happens asynchronously, so every service-level callback is wired up here, once the
     * binder arrives. A binder of any other type is ignored, which leaves service null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof ListenerService.ServiceBinder) {
                ListenerService.ServiceBinder binder = (ListenerService.ServiceBinder) iBinder;
                service = binder.getService();

                // Reports a search timeout on AddThingsServiceInfo. The message is chosen by the
                // scan callback's type, so both beacon and Tunstall searches can be told apart by
                // the page.
                service.registerOnSearchTimeoutCallback(new BleActionManager.OnSearchTimeout() {
                    @Override
                    public void onTimeout(ScanCallback callback) {
                        if (callback instanceof StatelessBeaconSearchCallback) {
                            respondCallback("BEACON_SEARCH_TIMED_OUT", "AddThingsServiceInfo");
                        } else if (callback instanceof StatelessTunstallSearchCallback) {
                            respondCallback("TUNSTALL_SEARCH_TIMED_OUT", "AddThingsServiceInfo");
                        } else {
                            respondCallback("UNKNOWN_SEARCH_TIMED_OUT", "AddThingsServiceInfo");
                        }
                    }
                });

                // Forwards scan failures to the page. A Location error becomes a JSON object, and
                // a missing permission becomes a plain string.
                service.setScanErrorCallback(new BeaconScanCallback.ErrorCallback() {
                    @Override
                    public void onScanFailed(BeaconScanCallback.ErrorCallback.Error error) {
                        feedbackInfo(error.toString());
                    }

                    @Override
                    public void onLocationNull(long timestamp, int minor) {
                        // For example, minor 12 and timestamp 1000 give
                        // {"errorType":"LOCATION_UNAVAILABLE","minor":12,"timestamp":1000}.
                        JsonObject jo = new JsonObject();
                        jo.addProperty("errorType", "LOCATION_UNAVAILABLE");
                        jo.addProperty("minor", minor);
                        jo.addProperty("timestamp", timestamp);
                        feedbackInfo(jo.toString());
                    }

                    @Override
                    public void onNoLocationPermission() {
                        feedbackInfo("NO_LOCATION_PERMISSION");
                    }
                });

                // Sets the connection timeout on the BleActionManager singleton to 2 * 60 * 1000 =
                // 120000 ms, which is two minutes. This is redone on every bind. On expiry, the
                // page gets {"connecting":"TIMED_OUT","mac":...}.
                BleActionManager.getInstance(context).setConnectionTimeout(2 * 60 * 1000, new BleActionManager.OnConnectTimeout() {
                    @Override
                    public void onTimeout(String mac) {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("connecting", "TIMED_OUT");
                        jo.addProperty("mac", mac);
                        respondCallback(jo.toString(), "AddThingsServiceInfo");
                    }
                });

                // The service is only available once bound, so heartbeats are registered here.
                if (SharedPrefHelper.getSendingBeaconListWebView(context)) {
                    service.registerOnHeartbeatBeaconFound(heartbeatCallback);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes later JavaScript calls answer with
            // SERVICE_REQUIRED_TO_USE_THIS, until a new bind succeeds.
            service = null;
            Log.e(TAG, "ListenerService was killed!!!");
        }
    };

    /**
     * A single shared instance. Registering and unregistering always use this same object, so the
     * service never sees two different heartbeat listeners from this class.
     */
    private BeaconScanCallback.OnHeartbeatFound heartbeatCallback = new BeaconScanCallback.OnHeartbeatFound() {
        @Override
        public void onHeartBeat(BeaconData bd) {
            // Serialises the whole BeaconData with Gson and sends it to HeartbeatCallback. The
            // field names the page sees are therefore the Java field names.
            Gson gson = new Gson();
            String resp = gson.toJson(bd);
            respondCallback(resp, "HeartbeatCallback");
        }
    };

    /**
     * Keeps the application context for long-lived work and the activity for UI. No service
     * binding happens here, because that waits for onActivityStart.
     */
    public JavaScriptCallback(Activity activity, WebView webView) {
        context = activity.getApplicationContext();
        this.activity  = activity ;
        this.webView = new WeakReference<>(webView);
    }

    /**
     * Unregisters the heartbeat before unbinding, so that the service stops calling into a WebView
     * that is no longer shown. It does nothing if no binding exists.
     */
    public void onActivityStop() {
        if (service != null) {
            service.unregisterHeartbeatCallback();
            context.unbindService(serviceConnection);
            service = null;
        }
    }

    /**
     * If the service is already running, this only binds. Otherwise it starts the service, records
     * a WITH_ACTIVITY start event and binds, but only when the stored preference says the service
     * should run. If not, nothing is bound and service stays null.
     */
    public void onActivityStart() {
        //Ensure service is running.
        if (ListenerService.isRunning()) {
            //Service is running, bind self.
            ListenerService.bindSelf(context, serviceConnection);
        } else {
            if (SharedPrefHelper.getShouldServiceRun(context)) {
                ListenerService.startSelf(context);
                SendStartEvent.sendForReason(context, StartEventData.StartTrigger.WITH_ACTIVITY);
                ListenerService.bindSelf(context, serviceConnection);
            } else {
                Log.d(TAG, "ListenerService not running, not binding");
            }
        }

    }

    /**
     * Reports the scan result to BarcodeCaptureCallback. A null barcode gives {"captured":false},
     * and a value such as "123" gives {"captured":true,"barcode":"123"}.
     */
    public void onBarcodeCaptured(String barcode) {
        JsonObject resp = new JsonObject();
        if (barcode == null) {
            Log.i(TAG, "Barcode not captured");
            resp.addProperty("captured", false);
        } else {
            Log.i(TAG, "Received barcode: " + barcode);
            resp.addProperty("captured", true);
            resp.addProperty("barcode", barcode);
        }
        respondCallback(resp.toString(), "BarcodeCaptureCallback");
    }

    /**
     * Returned by most JavaScript methods, even when the actual outcome is reported later through
     * a callback or is a failure.
     */
    private static final String METHOD_RESPONSE = "OK";
    private static final String BAD_PARAM = "BAD_PARAMETER";
    /**
     * Limits trackBeacon's search to 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final long TRACK_BEACON_TIMEOUT = 5 * 60 * 1000;

    /**
     * JSON keys shared by trackBeacon and searchForBeacons. Both methods therefore emit the same
     * object shape, on different callbacks.
     */
    private static final String BEACON_ADDRESS_LABEL = "address";
    private static final String BEACON_MINOR_LABEL = "minor";
    private static final String BEACON_ENABLED_LABEL = "enabled";
    private static final String BEACON_RSSI_LABEL = "rssi";
    private static final String BEACON_BATTERY_LABEL = "battery";
    private static final String BEACON_TEMPERATURE_LABEL = "temperature";

    @JavascriptInterface
    public String setGpsServerAddress(String address) {
        Log.i(TAG, "The GPS server address is now: " + address);
        SharedPrefHelper.setGpsServerAddress(context, address);
        return METHOD_RESPONSE;
    }
    @JavascriptInterface
    public String setGpsId(String id) {
        Log.i(TAG, "GPS ID is now: " + id);
        SharedPrefHelper.setGpsId(context, id);
        return METHOD_RESPONSE;
    }
    @JavascriptInterface
    public String getGPS_Permission() {
        // Reports coarse, fine and background location on three text lines, such as
        // "hasForegroundLocationPermission: true". The result is not JSON.
        boolean hasForegroundLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasFineLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Before Android Q there is no separate background permission, so it counts as granted
        // there.
        boolean hasBackgroundLocationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return ("hasForegroundLocationPermission: " + hasForegroundLocationPermission
                + "\nhasFineLocationPermission: " + hasFineLocationPermission
                + "\nhasBackgroundLocationPermission: " + hasBackgroundLocationPermission);
    }

    /**
     * The JavaScript bridge has no default arguments, so these overloads pass empty strings, which
     * the four-argument version replaces with its default texts.
     */
    @JavascriptInterface
    public String setGPS_Permission() {
        return setGPS_Permission("", "", "", "");
    }
    @JavascriptInterface
    public String setGPS_Permission(String message) {
        return setGPS_Permission(message, "", "", "");
    }
    @JavascriptInterface
    public String setGPS_Permission(String message, String title) {
        return setGPS_Permission(message, title, "", "");
    }
    @JavascriptInterface
    public String setGPS_Permission(String message, String title, String yes, String no) {

        // Each argument is tested with isEmpty, so a JavaScript caller must pass a string. Passing
        // an empty string chooses the default text for that field.
        if (message.isEmpty())  {
            message = "Fältappen samlar in platsdata för att möjliggöra arbetsordertransport- och arbetsplatsspårning även när appen är stängd eller inte används.";
        }
        if (title.isEmpty())  {
            title = "Position";
        }
        if (yes.isEmpty())  {
            yes = "OK";
        }
        if (no.isEmpty())  {
            no = "Nej";
        }
        return askLocation(message, title, yes, no);
    }

    /**
     * Polls the location permissions after the dialog in askLocation. It is not exposed to
     * JavaScript. Its return values from rescheduled runs go nowhere, so it acts only through its
     * side effects.
     */
    public String _setGPS_Permission(Integer count) {
        boolean hasForegroundLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasBackgroundLocationPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        // If you have any one of these missing ask permission for it
        if (!hasForegroundLocationPermission || !hasBackgroundLocationPermission) {
            // Background location is requested on its own, after foreground has been granted. This
            // branch is what turns a user's foreground grant into the follow-up background
            // request, after which polling stops.
            if (hasForegroundLocationPermission && !hasBackgroundLocationPermission) {
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, LOCATION_PERMISSION_REQUEST);
                return "ASKING";
            }
            // Polls every 2000 ms, for counts 0 to 60, so it gives up after roughly 61 × 2 s ≈ 122
            // s without a foreground grant.
            if (count > 60) {
                return "TIMEOUT";
            } else {
                (new Handler(Looper.getMainLooper())).postDelayed(
                        new Runnable() {
                            public void run() {
                                _setGPS_Permission(count + 1);
                            }
                        },
                        2000);
                // Only the first, direct call's result reaches a caller. Later runs report nothing
                // to the page.
                return "ASKING";
            }
        }
        return "OK";
    }

    /**
     * If coarse and background location are both held, this returns OK at once. Otherwise it shows
     * a non-cancelable explanation dialog and returns ASKING before the user answers. The requests
     * happen in the button handlers.
     */
    private String askLocation(String message, String title, String yes, String no){
        boolean hasForegroundLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasBackgroundLocationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        // Nothing missing: nothing to ask
        if (hasForegroundLocationPermission && hasBackgroundLocationPermission) {
            return "OK";
        }
        // A final copy for use inside the click listener. The check result is fixed when the
        // dialog is built, not when the button is pressed.
        final boolean  backgroundGranted = hasBackgroundLocationPermission;

        // Not cancelable, so the dialog closes only through the OK or No buttons, and back or
        // outside taps do nothing.
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat)).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Background is counted as granted on its own only before Q, so there only fine
                // and coarse are requested. On Q and later with background held, nothing is
                // requested here.
                if (backgroundGranted) {//only need foreground
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasForegroundLocationPermission) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                LOCATION_PERMISSION_REQUEST);
                    }
                } else  if (hasForegroundLocationPermission){
                    // With foreground held, only the background permission is still missing, so
                    // only that one is asked for.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION_REQUEST);
                }else {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                            LOCATION_PERMISSION_REQUEST);
                }
                dialogInterface.dismiss();
                // Starts the poll at count 0, so that a foreground grant from the request just
                // made is followed by the background request.
                _setGPS_Permission(0);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining shows no permission request and starts no polling. The page has
                // already received ASKING.
                dialogInterface.cancel();
            }
        });
        dialog.show();

        // The caller sees ASKING, whatever the user later picks. The final state can be read again
        // with getGPS_Permission.
        return "ASKING";
    }
    @JavascriptInterface
    public String getGpsId() {
        return SharedPrefHelper.getGpsId(context);
    }
    @JavascriptInterface
    public String setGpsTag(String tag) {
        Log.i(TAG, "GPS Tag is now: " + tag);
        SharedPrefHelper.setGpsTag(context, tag);
        return METHOD_RESPONSE;
    }
    @JavascriptInterface
    public String getGpsTag() {
        return SharedPrefHelper.getGpsTag(context);
    }
    @JavascriptInterface
    public String sendGpsPosition(String isSendingGpsPositionToBackend) {
        Log.i(TAG, "The app will periodically send phone position to backend: " + isSendingGpsPositionToBackend);
        // Boolean.parseBoolean treats only "true" as true, in any letter case. So "TRUE" enables
        // sending, while "yes", "1" or null store false. An immediate send happens only when the
        // flag becomes true.
        SharedPrefHelper.setIsSendingPosition(context, Boolean.parseBoolean(isSendingGpsPositionToBackend));
        if (Boolean.parseBoolean(isSendingGpsPositionToBackend)) {
            SendGpsTask.getAndSendGpsPosition(context);
        }
        return METHOD_RESPONSE;
    }
    @JavascriptInterface
    public String sendGpsPositionNow() {
        Log.i(TAG, "Send phone position to the backend");
        // Sends one position straight away, whatever the stored periodic-sending flag is.
        SendGpsTask.getAndSendGpsPosition(context);
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String bringToFront(String bringToFront) {
        Log.i(TAG, "The app will periodically bring to front: " + bringToFront);
        // Stores the flag only. Any periodic action that reads it happens elsewhere.
        SharedPrefHelper.setBringToFront(context, Boolean.parseBoolean(bringToFront));
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String captureBarcode() {

        // The result returns to the activity under BARCODE_REQUEST. The page learns of it only
        // once onBarcodeCaptured is invoked with the barcode or null.
        Intent intent = new Intent(context, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        activity.startActivityForResult(intent, BARCODE_REQUEST);
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String isServiceRunning(){
        // Returned as the text "true" or "false", since the bridge hands strings back to
        // JavaScript.
        return Boolean.toString(ListenerService.isRunning());
    }

    @JavascriptInterface
    public String setCurrentUserId(String userId) {
        SharedPrefHelper.setCurrentUserId(context, userId);
        Log.i(TAG, "The user id is now " + userId);
        // Besides storing the id, this echoes it on AddThingsServiceInfo as
        // {"type":"USER_ID_CHANGED","newUserId":...}, so every listener on the page sees the
        // change.
        JsonObject jo = new JsonObject();
        jo.addProperty("type", "USER_ID_CHANGED");
        jo.addProperty("newUserId", userId);
        respondCallback(jo.toString(), "AddThingsServiceInfo");
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String getCurrentUserId() {
        return SharedPrefHelper.getCurrentUserId(context);
    }

    @JavascriptInterface
    public String setSendBeaconListWebView(String isSendingToWebView) {
        // A single read of the volatile field, so the null check and the register or unregister
        // call use the same instance.
        ListenerService service = this.service;
        Log.i(TAG, "Beacon heartbeats will now be sent to the webview = " + isSendingToWebView);
        // The preference is saved before the service check. So even when the service is off, a
        // later onServiceConnected reads it and registers heartbeats.
        SharedPrefHelper.setSendingBeaconListWebView(context, Boolean.parseBoolean(isSendingToWebView));
        if (service == null) {
            feedbackServiceOff();
        } else if (Boolean.parseBoolean(isSendingToWebView)) {
            service.registerOnHeartbeatBeaconFound(heartbeatCallback);
            feedbackInfo("SENDING_HEARTBEATS_WEBVIEW");
        } else {
            service.unregisterHeartbeatCallback();
            feedbackInfo("NOT_SENDING_HEARTBEATS_WEBVIEW");
        }
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String setBeaconCap(int beaconCap) {
        // The value is passed unchanged to the BeaconCollection singleton. Its range is not
        // checked here.
        BeaconCollection.getInstance().setCap(beaconCap);
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String configureTunstall(String mac, String configName, String value) {
        if (service != null) {
            // An unknown config name returns BAD_PARAMETER at once, with no callback. Note that
            // the null-service case instead reports through AddThingsServiceInfo.
            StatelessTunstallController.Config config = StatelessTunstallController.Config.fromString(configName);
            if (config == null) {
                return BAD_PARAM;
            }

            Object convertedValue;
            // Only two configs have a value conversion. Any other recognised config also ends in
            // BAD_PARAMETER. For CLOCKWISE_TURN_DIRECTION, Boolean.valueOf turns anything but
            // "true" into false.
            switch (config) {
                case BUTTON_ACTION:
                    convertedValue = AceConfiguration.ButtonAction.fromString(value);
                    break;
                case CLOCKWISE_TURN_DIRECTION:
                    convertedValue = Boolean.valueOf(value);
                    break;
                default:
                    return BAD_PARAM;
            }

            // A new controller per call, keyed only by MAC. The method keeps no per-lock state
            // between calls.
            StatelessTunstallController controller = new StatelessTunstallController(mac);
            BleActionManager.ConnectionResult result = controller.configure(config, convertedValue, context,
                    new StatelessController.OnEvent() {
                        @Override
                        public void onResponse(String response) {
                            respondCallback("RESPONSE:" + response, "TunstallCommandCallback");
                        }

                        @Override
                        public void onControlResponse(String response) {
                            respondCallback("CONTROL:" + response, "TunstallCommandCallback");
                        }
                    });

            // The connection attempt's result is sent at once as {"mac":...,"connecting":...},
            // while device responses follow later as RESPONSE: or CONTROL: messages on the same
            // TunstallCommandCallback.
            JsonObject resp = new JsonObject();
            resp.addProperty("mac", mac);
            resp.addProperty("connecting", result.toString());
            respondCallback(resp.toString(), "TunstallCommandCallback");
        } else {
            feedbackServiceOff();
        }
        // OK is also returned when the service was off, so the page must watch
        // AddThingsServiceInfo to tell that case apart.
        return METHOD_RESPONSE;

    }


    @JavascriptInterface
    public String sendCommandToLock(String mac, String command) {
        if (service != null) {
            // Works the same way as configureTunstall, but an operation needs no value. An
            // unrecognised command string returns BAD_PARAMETER.
            StatelessTunstallController.Operation op = StatelessTunstallController.Operation.fromString(command);
            if (op == null) {
                return BAD_PARAM;
            }
            StatelessTunstallController controller = new StatelessTunstallController(mac);
            BleActionManager.ConnectionResult result = controller.performOperation(op, context, new StatelessController.OnEvent() {
                @Override
                public void onResponse(String response) {
                    respondCallback("RESPONSE:" + response, "TunstallCommandCallback");
                }

                @Override
                public void onControlResponse(String response) {
                    respondCallback("CONTROL:" + response, "TunstallCommandCallback");
                }
            });
            JsonObject resp = new JsonObject();
            resp.addProperty("mac", mac);
            resp.addProperty("connecting", result.toString());
            respondCallback(resp.toString(), "TunstallCommandCallback");
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String searchForTunstall() {
        // Found locks go to TunstallSearchCallback as {"address":mac}. Whether the search started
        // is reported separately as SEARCH_STARTED or SEARCH_NOT_STARTED.
        ListenerService service = this.service;
        if (service != null) {
            // A fresh set per search, so each MAC is reported once per search. A new search
            // reports the same lock again.
            final Set<String> foundTunstall = new HashSet<>();
            if (service.searchForTunstall(new OnTunstallFoundStatelessCallback() {
                @Override
                public void onFound(StatelessTunstallController lock) {
                    if (foundTunstall.add(lock.getMac())) {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("address", lock.getMac());
                        respondCallback(jo.toString(), "TunstallSearchCallback");
                    }
                }
            })) {
                respondCallback("SEARCH_STARTED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STARTED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String stopSearching() {
        ListenerService service = this.service;
        if (service != null) {
            // The outcome goes only to AddThingsServiceInfo, as SEARCH_STOPPED or
            // SEARCH_NOT_STOPPED. The return value is always OK.
            if (service.stopSearching()) {
                respondCallback("SEARCH_STOPPED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STOPPED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String isSearching() {
        ListenerService service = this.service;
        if (service != null) {
            // The true or false answer goes to the AddThingsSearch callback, not to the return
            // value.
            respondCallback(Boolean.toString(service.isSearching()), "AddThingsSearch");
        } else {
            feedbackServiceOff();
        }
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String trackBeacon(String mac) {
        ListenerService service = this.service;
        if (service != null) {

            // Unlike searchForBeacons, this passes a five-minute timeout and does not
            // de-duplicate. Each sighting of the matching beacon is reported, which allows signal
            // strength and readings to be followed over time.
            if (service.searchForBeacons(new OnBeaconFoundStatelessCallback() {
                @Override
                public void onFound(StatelessBeaconController controller, int minor, int major, int rssi) {
                    // The MAC is compared ignoring case, so "aa:bb:..." matches "AA:BB:...". A
                    // null mac never matches, so nothing is reported.
                    if (controller.getMac().equalsIgnoreCase(mac)) {
                        JsonObject resp = new JsonObject();
                        resp.addProperty(BEACON_ADDRESS_LABEL, controller.getMac());
                        resp.addProperty(BEACON_MINOR_LABEL, minor);

                        // The low byte of major is the temperature. For example, major 0x5A14
                        // (23060) gives temperature 0x14 = 20 and enabled true, while a low byte
                        // of 255 gives enabled false.
                        int temperature = major & 0xFF;
                        resp.addProperty(BEACON_ENABLED_LABEL, temperature != 255);
                        resp.addProperty(BEACON_RSSI_LABEL, rssi);
                        // For any major except 1, the high bits are shifted down. So 0x5A14 gives
                        // battery 0x5A = 90, and a major of exactly 1 passes through as battery 1
                        // with temperature 1.
                        int battery = major != 1 ? major >> 8 : major;
                        resp.addProperty(BEACON_BATTERY_LABEL, battery);
                        resp.addProperty(BEACON_TEMPERATURE_LABEL, temperature);
                        respondCallback(resp.toString(), "TrackBeaconCallback");
                    }
                }
            }, TRACK_BEACON_TIMEOUT)) {
                respondCallback("SEARCH_STARTED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STARTED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String searchForBeacons() {
        ListenerService service = this.service;
        if (service != null) {
            // Each beacon is reported once per search, keyed by MAC, using the same major decoding
            // as trackBeacon. This call passes no timeout.
            final Set<String> foundBeacons = new HashSet<>();
            if (service.searchForBeacons(new OnBeaconFoundStatelessCallback() {
                @Override
                public void onFound(StatelessBeaconController controller, int minor, int major, int rssi) {
                    if (foundBeacons.add(controller.getMac())) {
                        JsonObject resp = new JsonObject();
                        resp.addProperty(BEACON_ADDRESS_LABEL, controller.getMac());
                        resp.addProperty(BEACON_MINOR_LABEL, minor);

                        int temperature = major & 0xFF;
                        resp.addProperty(BEACON_ENABLED_LABEL, temperature != 255);
                        resp.addProperty(BEACON_RSSI_LABEL, rssi);
                        int battery = major != 1 ? major >> 8 : major;
                        resp.addProperty(BEACON_BATTERY_LABEL, battery);
                        resp.addProperty(BEACON_TEMPERATURE_LABEL, temperature);
                        respondCallback(resp.toString(), "BeaconSearchCallback");
                    }
                }
            })) {
                respondCallback("SEARCH_STARTED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STARTED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String setGPSEnabled() {
        // Only opens the system location settings screen. Whether the user enabled anything must
        // be checked afterwards with isGPSEnabled.
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(gpsOptionsIntent);
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String isGPSEnabled() {
        // Checks only the GPS provider, so network-based location being on still gives "false".
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return Boolean.toString(isGPSEnabled);
    }

    @JavascriptInterface
    public String setSendInterval(int minutes) {
        // The interval is stored in minutes. The waker is rescheduled only while the service runs,
        // so a stopped service just keeps the stored value.
        SharedPrefHelper.setSendInterval(context, minutes);
        if (ListenerService.isRunning()) {
            DataSenderWaker.scheduleSelf(context);
        }
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String setIsSendingToBackend(String isSending) {
        // As with other flags, only a case-insensitive "true" enables sending.
        SharedPrefHelper.setSendToServer(context, Boolean.parseBoolean(isSending));
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public String isSendingToBackend() {
        return Boolean.toString(SharedPrefHelper.getSendToServer(context));
    }

    @JavascriptInterface
    public String setBackendAddress(String backendAddress) {
        SharedPrefHelper.setServerAddress(context, backendAddress);
        return METHOD_RESPONSE;
    }

    @JavascriptInterface
    public int getSendInterval() {
        return SharedPrefHelper.getSendInterval(context);
    }

    @JavascriptInterface
    public String getBackendAddress() {
        return SharedPrefHelper.getServerAddress(context);
    }

    @JavascriptInterface
    public String stopBLE() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // From Android S on, toggling the adapter needs BLUETOOTH_CONNECT. Without it, NOK is
        // returned and no callback is sent. Below S, no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return "NOK";
        }
        // BluetoothAdapter.disable returns whether the switch-off was started. The adapter's final
        // state is not awaited.
        if (adapter.disable()) {
            respondCallback("BLE_STOPPED", "AddThingsServiceInfo");
        } else {
            respondCallback("BLE_NOT_STOPPED", "AddThingsServiceInfo");
        }
        return METHOD_RESPONSE;

    }
    @JavascriptInterface
    public String startBLE() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return "NOK";
        }
        // The same pattern as stopBLE: true means the switch-on began, and it is reported as
        // BLE_STARTED.
        if (adapter.enable()) {
            respondCallback("BLE_STARTED", "AddThingsServiceInfo");
        } else {
            respondCallback("BLE_NOT_STARTED", "AddThingsServiceInfo");
        }

        return METHOD_RESPONSE;

    }

    @JavascriptInterface
    public String stopService() {
        // The service is unbound before it is stopped, because Android does not destroy a started
        // service while a client is still bound to it.
        if (ListenerService.isRunning()) {
            if (service != null) {
                context.unbindService(serviceConnection);
                service = null;
            }
            ListenerService.stopSelf(context);
            respondCallback("SERVICE_STOPPED", "AddThingsServiceInfo");
        } else {
            respondCallback("SERVICE_NOT_RUNNING", "AddThingsServiceInfo");
        }
        return METHOD_RESPONSE;
    }

    /**
     * Runs from Android M on, and shows the dialog only when the fixed package name in this method
     * is not yet exempt from battery optimisation. It is called with the activity, which also
     * starts the system request screen.
     */
    private static void askRemoveBatteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations("se.solrero.appToolbox")) {
                final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat)).create();
                dialog.setTitle("Kör app i bakgrunden");
                dialog.setMessage("För att fungera korrekt behöver appen kunna köras i bakgrunden. Klicka [Tillåt] på kommande fråga");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:se.solrero.appToolbox"));
                        context.startActivity(intent);
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }
    /**
     * Returns true when no prompt is needed, either before Android S or when scan and connect are
     * both held. Otherwise it shows a dialog and returns false. The service is then started later
     * by _startService, or not at all if the user declines.
     */
    private Boolean askBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean hasScanPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean hasConnectPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

            if (hasScanPermission && hasConnectPermission) {
                return true;
            }

            final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat)).create();
            dialog.setTitle("Bluetooth");
            dialog.setMessage("För att fungera korrekt behöver appen kunna använda bluetooth. Klicka [Tillåt] på kommande fråga");
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Both permissions are requested only when connect is missing. When only scan
                    // is missing, the request is left to the first _startService run.
                    if (!hasConnectPermission) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
                    }
                    dialogInterface.dismiss();

                    // Begins polling at count 0, which starts the service once both Bluetooth
                    // permissions are granted.
                    _startService(0);
                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();

            // Returning false tells startService to do nothing more. The page receives no
            // SERVICE_STARTED until polling succeeds.
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public String startService() {
        if (!ListenerService.isRunning()) {
            // A false result means the Bluetooth dialog is now showing. The page then only gets OK
            // back from this call.
            if ( askBluetooth() ) {


                ListenerService.startSelf(context);
                SendStartEvent.sendForReason(context, StartEventData.StartTrigger.USER_EXPLICIT);
                ListenerService.bindSelf(context, serviceConnection);
                respondCallback("SERVICE_STARTED", "AddThingsServiceInfo");

                askRemoveBatteryOptimization(activity);
            }
        } else {
            respondCallback("SERVICE_ALREADY_RUNNING", "AddThingsServiceInfo");
        }
        return METHOD_RESPONSE;
    }

    /**
     * Polls every 2000 ms until both Bluetooth permissions are held, and then starts and binds the
     * service the same way as startService. It gives up with TIMEOUT once count passes 60, which
     * is about 122 s.
     */
    public String _startService(Integer count) {
        if (!ListenerService.isRunning()) {

            boolean hasScanPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean hasConnectPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

            if (hasScanPermission && hasConnectPermission) {
                ListenerService.startSelf(context);
                SendStartEvent.sendForReason(context, StartEventData.StartTrigger.USER_EXPLICIT);
                ListenerService.bindSelf(context, serviceConnection);
                respondCallback("SERVICE_STARTED", "AddThingsServiceInfo");

                askRemoveBatteryOptimization(activity);
                return "OK";
            }

            // Asking only on the first run avoids raising a new scan-permission request every two
            // seconds.
            if (count == 0 && hasConnectPermission && !hasScanPermission) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
            }
            if (count > 60) {
                return "TIMEOUT";
            }

            (new Handler(Looper.getMainLooper())).postDelayed(
                    new Runnable() {
                        public void run() {
                            _startService(count + 1);
                        }
                    },
                    2000);
        } else {
            respondCallback("SERVICE_ALREADY_RUNNING", "AddThingsServiceInfo");
        }
        // OK is also returned while polling continues. Success shows up only as SERVICE_STARTED on
        // AddThingsServiceInfo.
        return METHOD_RESPONSE;
    }



    @JavascriptInterface
    public String sendCommandToBeacon(String mac, String command) {
        if (service != null) {

            // The parsed command goes to the controller without a null check here. The immediate
            // connection result and later responses all go to BeaconCommandCallback.
            StatelessBeaconController.Command op = StatelessBeaconController.Command.fromString(command);
            StatelessBeaconController controller = new StatelessBeaconController(mac);
            BleActionManager.ConnectionResult result = controller.sendCommand(op, context, new StatelessController.OnEvent() {
                @Override
                public void onResponse(String response) {
                    respondCallback("RESPONSE:" + response, "BeaconCommandCallback");
                }

                @Override
                public void onControlResponse(String response) {
                    respondCallback("CONTROL:" + response, "BeaconCommandCallback");
                }
            });
            JsonObject resp = new JsonObject();
            resp.addProperty("mac", mac);
            resp.addProperty("connecting", result.toString());
            respondCallback(resp.toString(), "BeaconCommandCallback");
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }

    private void respondCallback(String message, String callbackName) {
        // For example, ("SEARCH_STARTED", "AddThingsServiceInfo") gives javascript:{try{
        // window.setTimeout(function(){
        // appToolbox.Native.Callback.NativeCallback('AddThingsServiceInfo', 'SEARCH_STARTED'); },
        // 10); }catch(errJavaCallback){}}. The try block discards errors raised when the page has
        // no such object. Only the message is escaped, so callback names must not contain quotes.
        final String runJavascript = String.format(
                "javascript:{" +
                        "try{ " +
                        "window.setTimeout(function(){ " +
                        "appToolbox.Native.Callback.NativeCallback('%s', '%s'); }, 10); " +
                        "}catch(errJavaCallback){}" +
                        "}", callbackName, escapeForJs(message));
        // If the WebView has been collected, the message is dropped without any error.
        WebView v = webView.get();
        if (v != null) {
            // loadUrl must run on the WebView's thread, and callers here are bridge, scan or
            // Handler threads, so the call is posted.
            v.post(new Runnable() {
                @Override
                public void run() {

                    v.loadUrl(runJavascript);
                }
            });
        }
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal.
    private static String escapeForJs(String value) {
        // A null message comes back as null, which String.format renders as the text null, so the
        // page receives 'null'.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, it's becomes it\'s, and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The one fixed reply that every Bluetooth call sends when no service is bound.
     */
    private void feedbackServiceOff() {
        feedbackInfo("SERVICE_REQUIRED_TO_USE_THIS");
    }

    /**
     * Routes general status messages to AddThingsServiceInfo, the channel the page watches for
     * service-level events.
     */
    private void feedbackInfo(String message) {
        respondCallback(message, "AddThingsServiceInfo");
    }
}
