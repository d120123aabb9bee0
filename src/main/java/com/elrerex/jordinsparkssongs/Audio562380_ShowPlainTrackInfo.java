/*
 * Runnable for the screen that opens the track info dialog from the item alone, without reading
 * tags. It first clears the screen's pending request.
 */
package com.elrerex.jordinsparkssongs;

/**
 * Same as Audio562380_TrackInfoListener with no AudioInfo: only title and description come from the item, and the
 * other fields are blanked.
 */
final class Audio562380_ShowPlainTrackInfo implements Runnable {
	final Audio562380 outer;
	final AudioItem item;
	
	Audio562380_ShowPlainTrackInfo(Audio562380 audio,
			AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed and the pending fields cleared before dialog 2 opens, the same order
		// the other track info outcomes use.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
