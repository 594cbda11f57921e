package se.solrero.apptoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/*
 * The start command: Robolectric hosts App; the calls in the file named by -Dcalls, one a line
 * ("NativeTimer.startTimer 1000", "sleep 2500"), run on the interfaces that App registered.
 * Prints the page, each answer, and every javascript: callback loaded into the web view.
 * Plays Android's part for the service that App starts and binds (AppTestBase.playServices).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private int printed = 0;

	@Test
	public void run() throws Exception {
		// the user grants the app's permissions, and Bluetooth is on
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Robolectric.buildActivity(App.class).setup();
		WebView webView = (WebView) App.globalView.getView();
		idle(0);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example-calls.txt")))) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			if (words[0].equals("sleep")) {
				idle(Long.parseLong(words[1]));
				continue;
			}
			String[] name = words[0].split("\\.");
			Object target = shadowOf(webView).getJavascriptInterface(name[0]);
			System.out.println("< " + call(target, name[1], words));
			idle(0);
		}
	}

	private static Object call(Object target, String method, String[] words) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == words.length - 1) {
				Object[] args = new Object[words.length - 1];
				for (int i = 0; i < args.length; i++) {
					String word = words[i + 1].equals("''") ? "" : words[i + 1];
					Class<?> type = m.getParameterTypes()[i];
					args[i] = type == int.class ? Integer.valueOf(word) : type == long.class ? Long.valueOf(word)
							: type == boolean.class ? Boolean.valueOf(word) : word;
				}
				return m.invoke(target, args);
			}
		}
		return "no such call";
	}

	/* Lets ms pass, in real time and on the main looper's clock, printing the new callbacks. */
	private void idle(long ms) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long step = Math.min(ms, 50);
		for (long passed = 0; passed <= ms; passed += Math.max(step, 1)) {
			Thread.sleep(step);
			looper.idleFor(Duration.ofMillis(step));
			AppTestBase.playServices();
			looper.idle();
			synchronized (RecordingWebView.loaded) {
				for (; printed < RecordingWebView.loaded.size(); printed++) {
					System.out.println("  " + RecordingWebView.loaded.get(printed));
				}
			}
		}
	}
}
