package se.solrero.apptoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import com.talrivel.addthingsservice.services.ListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/* Starts App as Android would and reads what the page gets: answers and callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<App> controller;
	private static ServiceController<ListenerService> service;

	@Before
	public void startApp() {
		RecordingWebView.loaded.clear();
		controller = Robolectric.buildActivity(App.class).setup();
	}

	@After
	public void stopService() {
		if (ListenerService.isRunning()) {
			service.destroy();
		}
	}

	protected static Object bridge(String name) {
		return shadowOf((WebView) App.globalView.getView()).getJavascriptInterface(name);
	}

	/*
	 * Plays Android's part for ListenerService, which Robolectric doesn't create: creates the started
	 * service, hands its binder to the bindings (and to later ones), and destroys it when stopped.
	 */
	static void playServices() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), ListenerService.class);
		Intent started = application.getNextStartedService();
		if (started != null && !ListenerService.isRunning()) {
			service = Robolectric.buildService(ListenerService.class, started).create().startCommand(0, 1);
			IBinder binder = service.get().onBind(started);
			application.setComponentNameAndServiceForBindService(component, binder);
			for (ServiceConnection connection : application.getBoundServiceConnections()) {
				connection.onServiceConnected(component, binder);
			}
		}
		if (application.getNextStoppedService() != null && ListenerService.isRunning()) {
			service.destroy();
			application.setComponentNameAndServiceForBindService(component, null);
		}
	}

	/* Lets ms pass on the main looper's clock, running what is due. */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		playServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* The messages of the NativeCallback calls named name, in the order they were loaded. */
	protected static List<String> callbacks(String name) {
		idle(0);
		List<String> messages = new ArrayList<>();
		synchronized (RecordingWebView.loaded) {
			for (String url : RecordingWebView.loaded) {
				int at = url.indexOf("NativeCallback('" + name + "',");
				if (at >= 0) {
					String rest = url.substring(url.indexOf(',', at) + 1).trim();
					int end = 1;
					while (rest.charAt(end) != rest.charAt(0)) {
						end += rest.charAt(end) == '\\' ? 2 : 1;
					}
					messages.add(rest.substring(1, end));
				}
			}
		}
		return messages;
	}
}
