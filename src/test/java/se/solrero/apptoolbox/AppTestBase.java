package se.solrero.apptoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/* Starts App as Android would and reads what the page gets: answers and callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<App> controller;

	@Before
	public void startApp() {
		RecordingWebView.loaded.clear();
		controller = Robolectric.buildActivity(App.class).setup();
	}

	protected static Object bridge(String name) {
		return shadowOf((WebView) App.globalView.getView()).getJavascriptInterface(name);
	}

	/* Lets ms pass on the main looper's clock, running what is due. */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/* The messages of the NativeCallback calls named name, in the order they were loaded. */
	protected static List<String> callbacks(String name) {
		idle(0);
		List<String> messages = new ArrayList<>();
		synchronized (RecordingWebView.loaded) {
			for (String url : RecordingWebView.loaded) {
				int at = url.indexOf("NativeCallback('" + name + "', ");
				if (at < 0) {
					at = url.indexOf("NativeCallback('" + name + "',");
				}
				if (at >= 0) {
					String rest = url.substring(url.indexOf(',', at) + 1).trim();
					messages.add(rest.substring(1, rest.lastIndexOf(')') - 1));
				}
			}
		}
		return messages;
	}
}
