/*
 * Runnable that ends a failed track info request by telling the user with a long toast. None of
 * the screen's track info fields change.
 */
package com.elrerex.jordinsparkssongs;

import android.widget.Toast;

final class Audio562380_TrackInfoFailure implements Runnable {
	final Audio562380 outer;
	
	Audio562380_TrackInfoFailure(Audio562380 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3, then shows a toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
