/*
 * Callback through which a tag read hands its result to a screen. Its implementations accept null.
 */
package com.elrerex.jordinsparkssongs;

/**
 * Takes the tags read from a track's file, on the main thread.
 */
public interface AudioInfoListener {
	void onAudioInfo(AudioInfo audioInfo);
}
