package com.elrerex.jordinsparkssongs;

/**
 * Same as Audio562380$17 with no AudioInfo: only title and description come from the item, and the
 * other fields are blanked.
 */
final class Audio562380$18 implements Runnable {
	final Audio562380 outer;
	final AudioItem val$item;
	
	Audio562380$18(Audio562380 audio,
			AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
