/*
 * Receives the tags read for one item, fills the screen's track info fields from the item and the
 * tags, and then opens dialog 2 with them.
 */
package com.elrerex.jordinsparkssongs;

final class Audio562380_TrackInfoListener implements AudioInfoListener {
	final Audio562380 outer;
	final AudioItem item;
	
	Audio562380_TrackInfoListener(Audio562380 audio,
			AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onAudioInfo(AudioInfo audioInfo) {
		// removeDialog discards dialog 3, so it is rebuilt the next time it is shown.
		outer.removeDialog(3);
		// pendingTask is cleared at once, but pendingItem only after the fields are set; both are
		// null by the time the dialog opens.
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// Null info blanks artist, album and year rather than leaving the previous track's values.
		if (audioInfo != null) {
			outer.trackInfoArtist = audioInfo.artist;
			outer.trackInfoAlbum = audioInfo.album;
			outer.trackInfoYear = audioInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is blanked on this path whether or not tags arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Zero resets the stored scroll position, so the new track's dialog does not keep the
		// previous one's offset.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		// All trackInfo fields are set before showDialog(2) is called.
		outer.showDialog(2);
	}
}
