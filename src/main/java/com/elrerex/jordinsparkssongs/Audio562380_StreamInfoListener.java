/*
 * Passes live stream metadata for one item to the screen's showTrackInfo, and keeps the message of
 * a failing status.
 */
package com.elrerex.jordinsparkssongs;

final class Audio562380_StreamInfoListener implements LiveStreamMetadataTask.Listener {
	final Audio562380 outer;
	final AudioItem item;
	
	Audio562380_StreamInfoListener(Audio562380 audio,
			AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onStatus(String message, int statusCode) {
		// Only codes -3 and -1 record the message; all other statuses are ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			// A later failure overwrites an earlier message; nothing here clears it.
			outer.lastFailedUrl = message;
		}
	}
}
