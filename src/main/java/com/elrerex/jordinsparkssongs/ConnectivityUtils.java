/*
 * Wraps ConnectivityManager in static calls that read the active network through a stored
 * application context, so setContext must run before isOnline or isDownloadAllowed.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. The app's context is set by the first screen or
 * service that starts.
 */
public final class ConnectivityUtils {
	private static Context appContext;

	public static void setContext(Context context) {
		// Keeping the application context rather than the caller's means no screen is held after
		// it closes.
		appContext = context.getApplicationContext();
	}

	public static boolean isOnline() {
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected();
	}

	/** Queued downloads start whenever the device is online. */
	public static boolean isDownloadAllowed() {
		return isOnline();
	}

	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
