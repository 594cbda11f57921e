package se.solrero.apptoolbox;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/* Robolectric's web view, keeping every URL loaded (the page and each javascript: callback). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public static final List<String> loaded = new ArrayList<>();

	@Implementation
	protected void loadUrl(String url) {
		synchronized (loaded) {
			loaded.add(url);
		}
		super.loadUrl(url);
	}
}
