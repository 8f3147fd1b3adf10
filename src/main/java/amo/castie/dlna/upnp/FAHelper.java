/*
 * Sends screen_view events to Firebase Analytics. Each event carries the page given to
 * trackPageView and the screen class fixed at construction, and all of them go through the shared
 * analytics instance that getInstance returns.
 */
package amo.castie.dlna.upnp;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Reports the screens that are shown to the analytics service. */
public class FAHelper {
	private final String screen;
	private final FirebaseAnalytics analytics;

	public FAHelper(String screen, Context context) {
		this.screen = screen;
		analytics = FirebaseAnalytics.getInstance(context);
	}

	public void trackPageView(String page) {
		Bundle params = new Bundle();
		params.putString("screen_name", page);
		params.putString("screen_class", screen);
		analytics.logEvent("screen_view", params);
	}
}
