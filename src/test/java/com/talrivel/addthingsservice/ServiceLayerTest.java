package com.talrivel.addthingsservice;

import static com.talrivel.addthingsservice.BluetoothLayerTest.BEACON;
import static com.talrivel.addthingsservice.BluetoothLayerTest.deliver;
import static com.talrivel.addthingsservice.BluetoothLayerTest.iBeacon;
import static com.talrivel.addthingsservice.BluetoothLayerTest.idle;
import static com.talrivel.addthingsservice.BluetoothLayerTest.platformScanCallbacks;
import static com.talrivel.addthingsservice.BluetoothLayerTest.scanResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.notifications.NotificationHelper;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.services.ListenerService;
import com.talrivel.addthingsservice.tasks.SendGpsTask;
import com.talrivel.addthingsservice.tasks.SendStartEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import se.solrero.apptoolbox.App;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void serversAndBluetooth() throws Exception {
        server = StubServer.start(0, new File("."), requests::add);
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        SharedPrefHelper.setServerAddress(app, address + "appService");
        SharedPrefHelper.setGpsServerAddress(app, address + "nativeGps/");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconCollection.getInstance().takeAll();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void serviceStartsBindsAndStops() {
        ListenerService.startSelf(app);
        assertTrue(SharedPrefHelper.getShouldServiceRun(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListenerService.class.getName(), started.getComponent().getClassName());
        ServiceController<ListenerService> controller = Robolectric.buildService(ListenerService.class, started).create();
        ListenerService service = controller.get();
        assertTrue(ListenerService.isRunning());
        assertEquals(NotificationHelper.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(SharedPrefHelper.DEFAULT_SEND_INTERVAL, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertEquals(1, platformScanCallbacks().size());

        List<ListenerService> bound = new ArrayList<>();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ListenerService.class), service.onBind(started));
        ListenerService.bindSelf(app, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ListenerService.ServiceBinder) binder).getService());
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        });
        idle(0);
        assertEquals(List.of(service), bound);

        ListenerService.stopSelf(app);
        assertFalse(SharedPrefHelper.getShouldServiceRun(app));
        assertEquals(ListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(ListenerService.isRunning());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(platformScanCallbacks().isEmpty());
    }

    @Test
    public void searchesThroughTheServiceReachTheirCallbacksAndTimeOut() {
        ListenerService service = Robolectric.buildService(ListenerService.class).create().get();
        List<Object> found = new ArrayList<>();
        service.registerOnSearchTimeoutCallback(found::add);
        assertTrue(service.searchForBeacons((controller, minor, major, rssi) -> found.add(controller.getMac()), 1000));
        deliver(scanResult(BEACON, iBeacon(1, 2)));
        assertEquals(List.of(BEACON), found);
        idle(1000);
        assertEquals(2, found.size());
        assertFalse(service.isSearching());

        assertTrue(service.searchForTunstall(lock -> found.add(lock)));
        assertTrue(service.stopSearching());
        assertFalse(service.stopSearching());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(service.searchForBeacons((controller, minor, major, rssi) -> found.add(controller)));
        assertEquals(2, found.size());
    }

    @Test
    public void wakeSendsTheCollectedHeartbeatsAsTheSettingsSay() throws Exception {
        SharedPrefHelper.setCurrentUserId(app, "user-1");
        SharedPrefHelper.setBringToFront(app, true);
        BeaconCollection.getInstance().add(new BeaconData(BEACON, 7, 0x0A14, -60, 1000, 59.33, 18.07));
        new DataSenderWaker().onReceive(app, new Intent());
        assertEquals("POST /appService/heartbeats query=userId=user-1 body=[{\"address\":\"" + BEACON
                + "\",\"minor\":7,\"major\":2580,\"rssi\":-60,\"timestamp\":1000,\"latitude\":59.33,\"longitude\":18.07}]", request());
        assertTrue(BeaconCollection.getInstance().takeAll().isEmpty());
        assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SharedPrefHelper.setSendToServer(app, false);
        SharedPrefHelper.setBringToFront(app, false);
        BeaconCollection.getInstance().add(new BeaconData(BEACON, 8, 1, -60, 2000, null, null));
        new DataSenderWaker().onReceive(app, new Intent());
        assertEquals(1, BeaconCollection.getInstance().takeAll().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gpsPositionIsSentAsGpsDataWithPermissionOnly() throws Exception {
        SharedPrefHelper.setGpsId(app, "gps-7");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.33);
        location.setLongitude(18.07);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        SendGpsTask.getAndSendGpsPosition(app);
        idle(0);
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SendGpsTask.getAndSendGpsPosition(app);
        idle(0);
        String request = request();
        assertTrue(request, request.startsWith("POST /nativeGps/NativeGPS.aspx query=a=gps body="));
        JSONObject gps = new JSONObject(request.substring(request.indexOf("body=") + 5));
        assertEquals("GPS", gps.getString("T"));
        assertEquals("gps-7", gps.getString("D"));
        assertEquals(59.33, gps.getDouble("lat"), 1e-9);
        assertEquals(18.07, gps.getDouble("lon"), 1e-9);
    }

    @Test
    public void startEventIsSent() throws Exception {
        SharedPrefHelper.setCurrentUserId(app, "user-1");
        SendStartEvent.sendForReason(app, StartEventData.StartTrigger.USER_EXPLICIT);
        assertTrue(request().matches("POST /appService/startEvent query=null body=\\{\"trigger\":\"USER_EXPLICIT\",\"userId\":\"user-1\",\"time\":\\d+}"));
    }

    private String request() throws InterruptedException {
        String request = requests.poll(5, TimeUnit.SECONDS);
        assertTrue("no request", request != null);
        return request;
    }
}
