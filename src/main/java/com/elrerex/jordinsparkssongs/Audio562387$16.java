package com.elrerex.jordinsparkssongs;

final class Audio562387$16 implements LiveStreamMetadataTask.Listener {
	final Audio562387 outer;
	final AudioItem val$item;
	
	Audio562387$16(Audio562387 audio,
			AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onMetadata(ShoutcastInfo info) {
		outer.fetchTrackInfo(val$item, info);
	}
	
	@Override
	public final void onStatus(String message, int statusCode) {
		// Only codes -3 and -1 record the message; all other statuses are ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			outer.lastFailedUrl = message;
		}
	}
}
