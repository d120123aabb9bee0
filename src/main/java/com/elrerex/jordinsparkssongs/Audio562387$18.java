package com.elrerex.jordinsparkssongs;

/**
 * Same as Audio562387$17 with no AudioInfo: only title and description come from the item, and the
 * other fields are blanked.
 */
final class Audio562387$18 implements Runnable {
	final Audio562387 outer;
	final AudioItem val$item;
	
	Audio562387$18(Audio562387 audio,
			AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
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
