/*
 * Reads one setting, PLAYER_TYPE, from the default shared preferences and maps it back to its enum
 * by name.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

	/**
	 * The stored player type, STREAM when none is stored. A stored name must be a PlayerType
	 * constant, or valueOf throws.
	 */
	public static PlayerType getPlayerType(Context context) {
		// The default is the constant's own name, so an unset key goes through valueOf just like a
		// stored one.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
