/*
 * Maps a screen to its position in the manifest's activity list, and maps a position back to a
 * label, falling back to the application's label. Both methods read the same list from
 * PackageManager, so an index from getSourceIndex fits getAppName.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The names under which the app shows: each screen that the launcher lists has its own label,
 * and the application has its label.
 */
public final class AppNames {

	/** Index of the given screen among the app's activities, or -1 when it is none of them. */
	public static int getSourceIndex(Context screen) {
		ActivityInfo[] activities = getActivities(screen);
		for (int i = 0; i < activities.length; i++) {
			// The match uses the fully qualified class name, and the first match wins.
			if (activities[i].name.equals(screen.getClass().getName())) {
				return i;
			}
		}
		return -1;
	}

	/** The label of the activity at index, or the application's label for -1. */
	public static String getAppName(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		ActivityInfo[] activities = getActivities(context);
		// Any index out of range falls back to the application's label, not only -1.
		if (index >= 0 && index < activities.length) {
			return activities[index].loadLabel(packageManager).toString();
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}

	private static ActivityInfo[] getActivities(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			// A package with no activities, or a failed lookup, gives an empty array, so
			// getSourceIndex returns -1.
			return activities != null ? activities : new ActivityInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			return new ActivityInfo[0];
		}
	}
}
