/*
 * Tests App's other page-facing parts under Robolectric: the timer, power and printer bridges, the
 * update bridge, and the OneSignal opened-push handler. AppTestBase starts App and clears the
 * recorded URLs before each test, and callbacks() reads what the page was sent. Printing is
 * checked through the bytes that reach a Robolectric Bluetooth socket, collected by a reader
 * thread while Print runs. Updating is checked against a StubServer that serves a temporary APK.
 */
package se.solrero.apptoolbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;

public class ToolboxTest extends AppTestBase {
	private static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

	@Test
	public void startLoadsThePageAndRegistersTheInterfacesAndPushHandler() throws Exception {
		// The first URL loaded is the page; everything loaded later is a javascript: callback.
		assertEquals("https://localhost/index.html", RecordingWebView.loaded.get(0));
		assertTrue(bridge("NativeTimer") instanceof NativeTimer);
		assertTrue(bridge("PowerConnection") instanceof PowerConnection);
		assertTrue(bridge("Printer") instanceof Printer);
		assertTrue(bridge("NativeUpdate") instanceof NativeUpdate);
		// The handler is read from OneSignal's private static field, because there is no getter
		// for it.
		assertTrue(openedHandler() instanceof OneSignalReceiver);
		assertTrue(App.activeApp);
	}

	@Test
	public void timerCallsBackUntilStopped() throws Exception {
		NativeTimer timer = (NativeTimer) bridge("NativeTimer");
		// A second start while the timer runs is refused with "Timer is ON". The 20 ms period over
		// 200 ms of real sleep must give at least two ticks, and the count must stay the same
		// after stopping.
		assertEquals("OK", timer.startTimer("20"));
		assertEquals("Timer is ON", timer.startTimer("20"));
		Thread.sleep(200);
		assertEquals("OK", timer.stopTimer());
		int ticks = callbacks("Timer").size();
		assertTrue(ticks >= 2);
		Thread.sleep(100);
		assertEquals(ticks, callbacks("Timer").size());
		assertEquals("NOK", timer.stopTimer());
	}

	@Test
	public void powerEventsReachThePageWhileActiveAndThePreferenceWhileNot() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// While the activity is resumed, a power broadcast reaches the page. After pause() it is
		// stored in the powerStatus preference instead, and no ScreenOFF callback is sent.
		assertEquals(1, callbacks("ScreenON").size());
		assertEquals("true", ((PowerConnection) bridge("PowerConnection")).getPowerStatus());

		controller.pause();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(0, callbacks("ScreenOFF").size());
		assertEquals("false", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("powerStatus", null));
	}

	@Test
	public void openedPushSendsTheSmsOrTheCommandToThePage() throws Exception {
		OneSignal.OSNotificationOpenedHandler handler = openedHandler();
		handler.notificationOpened(opened(new JSONObject().put("smsMessage", "Meeting at ten")));
		handler.notificationOpened(opened(new JSONObject().put("Command", "refresh").put("StartApp", "true")));
		// The SMS is delayed: after 3999 ms nothing has arrived, and the one extra millisecond
		// delivers it.
		idle(3999);
		assertEquals(0, callbacks("SMS").size());
		idle(1);
		assertEquals(List.of("Meeting at ten"), callbacks("SMS"));
		List<String> push = callbacks("PushNotification");
		assertEquals(1, push.size());
		// The payload is embedded in a javascript: string with escaped quotes, so they are
		// unescaped before parsing.
		JSONObject data = new JSONObject(push.get(0).replace("\\\"", "\""));
		assertEquals("refresh", data.getString("Command"));
		assertTrue(data.getBoolean("isClickedPush"));
		// Exactly one activity start, for App, results from the command push; the next read finds
		// none.
		assertEquals(App.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void printerListsBondedDevicesAndPrintsTextToTheSerialSocket() throws Exception {
		bondPrinter("PRINTER-1");
		Printer printer = (Printer) bridge("Printer");
		// Each bonded device is listed as name<item>address<newrow>.
		assertEquals("PRINTER-1<item>" + PRINTER_ADDRESS + "<newrow>", printer.getPrinters(""));
		byte[] printed = print(printer, "PRINTER-1", "Hello\n", "");
		assertEquals("Hello\n", new String(printed));
		assertTrue(Printer.pair(PRINTER_ADDRESS, "1234"));
	}

	@Test
	public void printerWritesImagesAsRasterCommands() throws Exception {
		bondPrinter("STAR-1");
		// A 16×2 white image with only its top-left pixel black, sent inline as a base64 PNG img
		// tag.
		Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		image.setPixel(0, 0, Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		String img = "<img src=\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\">";

		byte[] star = print((Printer) bridge("Printer"), "STAR-1", "A" + img + "B", PRINTER_ADDRESS);
		// For the STAR-1 name the image becomes GS v 0 raster data: mode 0, 2 bytes per row (16 /
		// 8), 2 rows, then 4 data bytes where 0x80 is the top-left pixel. The text before and
		// after passes through unchanged.
		assertArrayEquals(new byte[] {'A', 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0, 'B'}, star);

		byte[] other = print((Printer) bridge("Printer"), "PB40", img, PRINTER_ADDRESS);
		// Other printers get ESC 3 24 and then ESC * 33 with width 16, followed by 3 bytes per
		// column. The first column's top byte holds the black pixel, and the total is 3 + 5 + 48 +
		// 1 + 2 = 59 bytes.
		assertArrayEquals(new byte[] {0x1B, 0x33, 24, 0x1B, 0x2A, 33, 16, 0}, java.util.Arrays.copyOf(other, 8));
		assertEquals((byte) 0x80, other[8]);
		assertEquals(3 + 5 + 16 * 3 + 1 + 2, other.length);
	}

	@Test
	public void printAnswersWhatIsMissing() {
		Printer printer = (Printer) bridge("Printer");
		// Missing data is checked before the printer name, and the missing socket last; an empty
		// address leaves the printer unconnected.
		assertEquals("NOK: NO DATA", printer.Print("PRINTER-1", "", 0, ""));
		assertEquals("NOK: NO PRINTER SELECTED", printer.Print(null, "Hello", 0, null));
		assertEquals("NOK: NOT CONNECTED ", printer.Print("PRINTER-1", "Hello", 0, ""));
	}

	@Test
	public void autoUpdateDownloadsTheApkAndStartsItsInstall() throws Exception {
		// The stub server serves files from this folder for GET, so /App.apk answers with the
		// bytes "apk".
		File folder = Files.createTempDirectory("update").toFile();
		Files.write(new File(folder, "App.apk").toPath(), "apk".getBytes());
		HttpServer server = StubServer.start(0, folder, request -> { });
		NativeUpdate update = (NativeUpdate) bridge("NativeUpdate");
		// Sets a known pid on the first running process so that ShadowProcess.wasKilled can
		// confirm the app killed it after starting the install.
		App.mGap.getSystemService(ActivityManager.class).getRunningAppProcesses().get(0).pid = 4321;
		try {
			// A bare file name rather than a URL is refused with NOK and starts no activity.
			assertTrue(update.autoUpdate("App.apk").startsWith("NOK"));
			assertNull(shadowOf(App.mGap).getNextStartedActivity());
			assertEquals("OK", update.autoUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/App.apk"));
		} finally {
			server.stop(0);
		}
		Intent install = shadowOf(App.mGap).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		// The install intent's content URI reads back exactly the bytes the server sent.
		assertEquals("apk", new String(App.mGap.getContentResolver().openInputStream(install.getData()).readAllBytes()));
		assertTrue(ShadowProcess.wasKilled(4321));
	}

	private static OneSignal.OSNotificationOpenedHandler openedHandler() throws Exception {
		Field field = OneSignal.class.getDeclaredField("notificationOpenedHandler");
		field.setAccessible(true);
		return (OneSignal.OSNotificationOpenedHandler) field.get(null);
	}

	/**
	 * Builds an opened result carrying data as the notification's additional data, with the action
	 * Opened.
	 */
	private static OSNotificationOpenedResult opened(JSONObject data) {
		return new OSNotificationOpenedResult(new OSNotification.OSNotificationBuilder().setAdditionalData(data).build(),
				new OSNotificationAction(OSNotificationAction.ActionType.Opened, null));
	}

	/**
	 * Makes the device with PRINTER_ADDRESS the single bonded device under the given name, with
	 * Bluetooth on.
	 */
	private static void bondPrinter(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(PRINTER_ADDRESS);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
		((ShadowBluetoothDevice) Shadow.extract(device)).setCreatedBond(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		shadowOf(adapter).setEnabled(true);
	}

	/* Prints, and reads what reached the printer's serial socket until Print closes it. */
	private static byte[] print(Printer printer, String name, String data, String address) throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			// Print creates _printerSocket on the test thread, so the reader polls for it for up
			// to 500 × 10 ms. It then copies the socket's output sink until the stream ends.
			for (int i = 0; i < 500 && printer._printerSocket == null; i++) {
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
			try (InputStream in = shadowOf(printer._printerSocket).getOutputStreamSink()) {
				in.transferTo(printed);
			} catch (Exception e) {
				// the pipe ends with the print
			}
		});
		reader.start();
		// A timeout of 10 is passed to Print; join waits at most 5 seconds for the reader, so a
		// stuck print can't hang the test.
		assertEquals("OK", printer.Print(name, data, 10, address));
		reader.join(5000);
		return printed.toByteArray();
	}
}
