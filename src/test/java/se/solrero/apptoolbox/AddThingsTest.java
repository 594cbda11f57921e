/*
 * Drives the AddThingsService JavaScript bridge that App registers on its web view, under
 * Robolectric, and checks three outputs: what each bridge call returns, the callbacks loaded into
 * the page (read through AppTestBase.callbacks), and the HTTP requests that reach a local
 * StubServer. Before each test a stub server on a free port feeds every request line into a queue,
 * and the bridge's backend and GPS addresses are pointed at it. Bluetooth is switched on, scan and
 * location permissions are granted, and the shared beacon collection is reset. Scan results,
 * adverts and GATT answers come from the helpers statically imported from BluetoothLayerTest.
 * AppTestBase.idle runs the main looper and starts or stops ListenerService.
 */
package se.solrero.apptoolbox;

import static com.talrivel.addthingsservice.BluetoothLayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;
import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;
import com.talrivel.addthingsservice.javascript.JavaScriptCallback;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.services.ListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

public class AddThingsTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The stub server's handler thread adds request lines and the test thread takes them, so a
	 * blocking queue lets request() wait for a request that is still in flight.
	 */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	private HttpServer server;
	private JavaScriptCallback js;

	@Before
	public void pointAtTheStubServer() throws Exception {
		// Port 0 lets the system pick a free port; the folder only matters for GET requests, which
		// these tests don't make.
		server = StubServer.start(0, new File("."), requests::add);
		js = (JavaScriptCallback) bridge("AddThingsService");
		// Both addresses point at the same server, so the tests tell backend and GPS traffic apart
		// only by the /appService/ or /nativeGps/ path prefix.
		js.setBackendAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/appService/");
		js.setGpsServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/nativeGps/");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The instance returned by getInstance outlives a single test, so it is drained and its
		// cap restored here; otherwise, for example, the setBeaconCap(1) of one test would still
		// apply in the next.
		BeaconCollection.getInstance().takeAll();
		BeaconCollection.getInstance().setCap(BeaconCollection.DEFAULT_CAP);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private List<String> info() {
		return callbacks("AddThingsServiceInfo");
	}

	/**
	 * idle(0) lets AppTestBase.playServices create and bind ListenerService. The startEvent POST
	 * is taken off the queue here, so later request() calls in a test see only the requests that
	 * follow it.
	 */
	private void startService() throws Exception {
		assertEquals("OK", js.startService());
		idle(0);
		assertTrue(request().startsWith("POST /appService/startEvent"));
	}

	/**
	 * Waits up to 5 seconds because the request arrives on the server's thread; a null from poll
	 * means nothing came, and the assertion fails with "no request".
	 */
	private String request() throws InterruptedException {
		String request = requests.poll(5, TimeUnit.SECONDS);
		assertNotNull("no request", request);
		return request;
	}

	@Test
	public void serviceStartsWithItsNotificationBindsWithTheActivityAndStops() throws Exception {
		// Called before the service exists, so it produces the first SERVICE_REQUIRED_TO_USE_THIS
		// in the info list asserted below.
		js.searchForBeacons();
		startService();
		assertEquals("true", js.isServiceRunning());
		assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(123));
		// A second start while the service runs gives SERVICE_ALREADY_RUNNING instead of another
		// SERVICE_STARTED.
		js.startService();
		controller.stop();
		// While the activity is stopped, isSearching answers SERVICE_REQUIRED_TO_USE_THIS on the
		// info channel. After start() and idle(0) it reports on AddThingsSearch instead, which
		// yields the single "false".
		js.isSearching();
		controller.start();
		idle(0);
		js.isSearching();
		js.stopService();
		idle(0);
		assertEquals("false", js.isServiceRunning());
		// Each entry maps to one call above: searchForBeacons, the first startService, the
		// repeated startService, isSearching while stopped, and stopService.
		assertEquals(List.of("SERVICE_REQUIRED_TO_USE_THIS", "SERVICE_STARTED", "SERVICE_ALREADY_RUNNING",
				"SERVICE_REQUIRED_TO_USE_THIS", "SERVICE_STOPPED"), info());
		assertEquals(List.of("false"), callbacks("AddThingsSearch"));
	}

	@Test
	public void settingsAreKept() {
		js.setCurrentUserId("user-1");
		js.setGpsId("gps-7");
		js.setGpsTag("van");
		js.setSendInterval(120000);
		js.setIsSendingToBackend("false");
		assertEquals("user-1", js.getCurrentUserId());
		assertEquals("gps-7", js.getGpsId());
		assertEquals("van", js.getGpsTag());
		assertEquals(120000, js.getSendInterval());
		assertEquals("false", js.isSendingToBackend());
		assertTrue(js.getBackendAddress().endsWith("/appService/"));
		// setCurrentUserId is the only setter here that also reports to the page; the other
		// setters add nothing to the info list.
		assertEquals(List.of("{\"type\":\"USER_ID_CHANGED\",\"newUserId\":\"user-1\"}"), info());
	}

	@Test
	public void gpsPermissionIsAskedAndItsRefusalQuits() throws Exception {
		startService();
		// The setup grants fine and coarse location but not background location, so only the
		// background check reads false.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		assertEquals("hasForegroundLocationPermission: true\nhasFineLocationPermission: true\nhasBackgroundLocationPermission: false",
				js.getGPS_Permission());
		// Answering "ASKING" opens an explanation dialog; its positive button leads to the runtime
		// request asserted below, with request code 34.
		assertEquals("ASKING", js.setGPS_Permission("Why", "Position"));
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(34, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);

		// Feeds the denial back to the activity as Android would. Confirming the dialog that
		// follows stops the service and finishes the activity.
		controller.get().onRequestPermissionsResult(34, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(ListenerService.isRunning());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void gpsStateAndPositionReachThePageAndTheGpsServer() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, isGPSEnabled answers "false", and setGPSEnabled opens the
		// system location settings rather than changing anything itself.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("false", js.isGPSEnabled());
		js.setGPSEnabled();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		js.setGpsId("gps-7");
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
		// The position comes from the last known GPS location set just above, the same source the
		// fused-location shadow answers from. The regex checks the query a=gps and the start of
		// the JSON body; ".*" accepts the remaining fields.
		js.sendGpsPositionNow();
		idle(0);
		assertTrue(request().matches("POST /nativeGps/NativeGPS.aspx query=a=gps body=\\{\"T\":\"GPS\",\"D\":\"gps-7\",\"lat\":59.33,\"lon\":18.07,.*"));
	}

	@Test
	public void heartbeatsReachThePageAndTheWakeSendsThemWithThePosition() throws Exception {
		startService();
		js.setSendBeaconListWebView("true");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
		// With a cap of 1, both adverts still reach the page as heartbeats, but the heartbeats
		// POST below starts with the later one, minor 8. The major 0x0A14 shows up as 2580 in the
		// JSON.
		js.setBeaconCap(1);
		deliver(scanResult(BEACON, iBeacon(0x0A14, 7)), scanResult(BEACON, iBeacon(0x0A14, 8)));
		List<String> heartbeats = callbacks("HeartbeatCallback");
		assertEquals(2, heartbeats.size());
		assertTrue(heartbeats.get(0).matches("\\{\"address\":\"" + BEACON + "\",\"minor\":7,\"major\":2580,\"rssi\":-60,\"timestamp\":\\d+,\"latitude\":59.33,\"longitude\":18.07}"));

		js.setCurrentUserId("user-1");
		js.sendGpsPosition("true");
		idle(0);
		assertTrue(request().startsWith("POST /nativeGps/"));
		js.bringToFront("true");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the pending intent of the next scheduled alarm, standing in for the wake. It
		// causes two requests, which are joined so the checks below don't depend on their order,
		// and it starts App because of bringToFront("true").
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle(0);
		String sent = request() + request();
		assertTrue(sent.contains("POST /nativeGps/"));
		assertTrue(sent.contains("POST /appService/heartbeats query=userId=user-1 body=[{\"address\":\"" + BEACON + "\",\"minor\":8,"));
		assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void beaconSearchReportsEachBeaconOnceTracksOneAndTimesOut() throws Exception {
		startService();
		js.searchForBeacons();
		// The same beacon advert arrives twice but is reported once, and the lock advert never
		// reaches BeaconSearchCallback.
		deliver(scanResult(BEACON, iBeacon(0x0A14, 7)), scanResult(BEACON, iBeacon(0x0A14, 7)), scanResult(LOCK, lockAdvert()));
		js.isSearching();
		// Moves the clock past the search timeout, so BEACON_SEARCH_TIMED_OUT joins the info list.
		idle(ListenerService.DEFAULT_SEARCH_TIMEOUT);
		assertEquals(List.of("{\"address\":\"" + BEACON + "\",\"minor\":7,\"enabled\":true,\"rssi\":-60,\"battery\":10,\"temperature\":20}"),
				callbacks("BeaconSearchCallback"));
		assertEquals(List.of("true"), callbacks("AddThingsSearch"));

		js.trackBeacon(LOCK);
		// Only the tracked address is reported, so the beacon's advert is ignored here.
		deliver(scanResult(BEACON, iBeacon(1, 7)), scanResult(LOCK, iBeacon(0x01FF, 9)));
		assertEquals(List.of("{\"address\":\"" + LOCK + "\",\"minor\":9,\"enabled\":false,\"rssi\":-60,\"battery\":1,\"temperature\":255}"),
				callbacks("TrackBeaconCallback"));
		js.stopSearching();
		// A second stop, with no search running, gives SEARCH_NOT_STOPPED.
		js.stopSearching();
		// Strips the JSON-object entries from the printed list so that only plain event names are
		// compared.
		String info = info().toString().replaceAll("\\{[^}]*}, ", "");
		assertTrue(info, info.contains("SEARCH_STARTED, BEACON_SEARCH_TIMED_OUT, SEARCH_STARTED"));
		assertTrue(info, info.endsWith("SEARCH_STOPPED, SEARCH_NOT_STOPPED]"));
	}

	@Test
	public void beaconCommandIsWrittenAndAnswered() throws Exception {
		startService();
		js.sendCommandToBeacon(BEACON, "beep");
		// Simulates the device's GATT response; the callbacks list the connect, the hex of the
		// control bytes written, and the hex of the response.
		answer(BEACON, StatelessBeaconController.SERVICE_UUID, StatelessBeaconController.COMMAND_UUID,
				StatelessBeaconController.RESPONSE_UUID, new byte[] {0x4F, 0x4B});
		assertEquals(List.of("{\"mac\":\"" + BEACON + "\",\"connecting\":\"CONNECTING\"}", "CONTROL:WRITTEN:01", "RESPONSE:4F4B"),
				callbacks("BeaconCommandCallback"));
	}

	@Test
	public void locksAreFoundOperatedAndConfigured() throws Exception {
		startService();
		js.searchForTunstall();
		deliver(scanResult(LOCK, lockAdvert()), scanResult(LOCK, lockAdvert()), scanResult(BEACON, iBeacon(1, 2)));
		assertEquals(List.of("{\"address\":\"" + LOCK + "\"}"), callbacks("TunstallSearchCallback"));
		// Unknown commands and settings are refused with BAD_PARAMETER without connecting, so they
		// add no entries to the command callbacks asserted below.
		assertEquals("BAD_PARAMETER", js.sendCommandToLock(LOCK, "FLY"));
		assertEquals("BAD_PARAMETER", js.configureTunstall(LOCK, "FLY", "LOCK"));

		js.sendCommandToLock(LOCK, "unlock");
		answer(LOCK, StatelessTunstallController.SERVICE_UUID, StatelessTunstallController.COMMAND_UUID,
				StatelessTunstallController.RESPONSE_UUID, new byte[] {0x00});
		js.configureTunstall(LOCK, "BUTTON_ACTION", "TOGGLE");
		answer(LOCK, StatelessTunstallController.SERVICE_UUID, StatelessTunstallController.COMMAND_UUID,
				StatelessTunstallController.RESPONSE_UUID, new byte[] {0x01});
		String connecting = "{\"mac\":\"" + LOCK + "\",\"connecting\":\"CONNECTING\"}";
		// Two connect cycles, one per operation: unlock is written as 1001 and BUTTON_ACTION
		// TOGGLE as 200103, each followed by its simulated response.
		assertEquals(List.of(connecting, "CONTROL:WRITTEN:1001", "RESPONSE:00", connecting, "CONTROL:WRITTEN:200103", "RESPONSE:01"),
				callbacks("TunstallCommandCallback"));
	}

	@Test
	public void bluetoothIsTurnedOnAndOff() {
		js.stopBLE();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		js.startBLE();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(List.of("BLE_STOPPED", "BLE_STARTED"), info());
	}

	@Test
	public void barcodeIsCapturedFromTheCameraOrCancelled() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		js.captureBarcode();
		// captureBarcode starts BarcodeCaptureActivity for a result; the intent is reused below to
		// build that activity and return its result.
		Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeCaptureActivity.class.getName(), capture.getComponent().getClassName());
		BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
		// The camera is read through reflection because the activity keeps it in a private field;
		// its preview size sets the frame dimensions.
		Field cameraField = BarcodeCaptureActivity.class.getDeclaredField("camera");
		cameraField.setAccessible(true);
		Camera camera = (Camera) cameraField.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("ABC-123", BarcodeFormat.QR_CODE, size.width, size.height);
		// A YUV 4:2:0 frame: width*height luma bytes followed by half as many chroma bytes. The
		// fill value 128 is neutral chroma.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark QR modules become luma 0 and light ones 255, so the decoder sees the code
				// over the whole preview.
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		// Robolectric doesn't return a finished activity's result on its own, so the code and
		// intent are handed to App here, which then fires BarcodeCaptureCallback.
		shadowOf(controller.get()).receiveResult(capture, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		js.captureBarcode();
		scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
		// Backing out of the scanner returns without a barcode, which becomes {"captured":false}.
		scanner.onBackPressed();
		shadowOf(controller.get()).receiveResult(capture, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals(List.of("{\"captured\":true,\"barcode\":\"ABC-123\"}", "{\"captured\":false}"), callbacks("BarcodeCaptureCallback"));
	}

	/**
	 * These coordinates are the 59.33 and 18.07 that the request and heartbeat patterns expect.
	 */
	private static Location location() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.33);
		location.setLongitude(18.07);
		return location;
	}
}
