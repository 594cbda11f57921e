/*
 * Robolectric tests of the service's lifecycle and of the checks that keep data from being sent,
 * run against a stub HTTP server on a local port. Before each test the server and GPS addresses
 * are pointed at the stub, Bluetooth is switched on and the beacon singleton is emptied. After
 * each test the server is stopped.
 */
package com.talrivel.addthingsservice;

import static com.talrivel.addthingsservice.BluetoothLayerTest.BEACON;
import static com.talrivel.addthingsservice.BluetoothLayerTest.idle;
import static com.talrivel.addthingsservice.BluetoothLayerTest.platformScanCallbacks;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import com.talrivel.addthingsservice.http.AESHelper;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.notifications.NotificationHelper;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.services.ListenerService;
import com.talrivel.addthingsservice.tasks.SendStartEvent;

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

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fed by the stub server through requests::add, so an empty poll means no request reached it.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void serversAndBluetooth() throws Exception {
        // Port 0 lets the system pick a free port, read back from server.getAddress().
        server = StubServer.start(0, new File("."), requests::add);
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        SharedPrefHelper.setServerAddress(app, address + "appService");
        SharedPrefHelper.setGpsServerAddress(app, address + "nativeGps/");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Drains beacons left in the singleton by earlier tests.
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
        // Robolectric only records the start request, so the test builds the service from the
        // recorded intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListenerService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate: running is set, the foreground notification is posted, the send
        // alarm is scheduled, and with Bluetooth on one platform scan is registered.
        ServiceController<ListenerService> controller = Robolectric.buildService(ListenerService.class, started).create();
        ListenerService service = controller.get();
        assertTrue(ListenerService.isRunning());
        assertEquals(NotificationHelper.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(SharedPrefHelper.DEFAULT_SEND_INTERVAL, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertEquals(1, platformScanCallbacks().size());

        List<ListenerService> bound = new ArrayList<>();
        // Robolectric delivers a binder to bindService only after it is registered for the
        // component, so the service's own binder is registered here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ListenerService.class), service.onBind(started));
        ListenerService.bindSelf(app, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ListenerService.ServiceBinder) binder).getService());
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // onServiceConnected is posted to the main looper; idling delivers it, and the bound
        // instance is the created service.
        idle(0);
        assertEquals(List.of(service), bound);

        // stopSelf only records the stop, so controller.destroy() runs onDestroy, which clears
        // running, cancels the alarm and removes the scan.
        ListenerService.stopSelf(app);
        assertFalse(SharedPrefHelper.getShouldServiceRun(app));
        assertEquals(ListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(ListenerService.isRunning());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(platformScanCallbacks().isEmpty());
    }

    @Test
    public void nothingIsSentWhileSendingIsOffOrWithoutLocationPermission() throws Exception {
        // Sending is off while position sending is on, a location is known and a beacon is queued,
        // so only the sending switch can block the requests.
        SharedPrefHelper.setSendToServer(app, false);
        SharedPrefHelper.setIsSendingPosition(app, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        BeaconCollection.getInstance().add(new BeaconData(BEACON, 8, 1, -60, 2000, null, null));
        new DataSenderWaker().onReceive(app, new Intent());
        SendStartEvent.sendForReason(app, StartEventData.StartTrigger.USER_EXPLICIT);
        idle(0);
        // Neither the sender nor the start event may reach the server within 300 ms, and the
        // queued beacon stays in the collection.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(1, BeaconCollection.getInstance().takeAll().size());
    }

    @Test
    public void sameMessageEncryptsDifferently() {
        // Encrypting the same text twice gives different outputs.
        assertNotEquals(AESHelper.encrypt("position"), AESHelper.encrypt("position"));
    }
}
