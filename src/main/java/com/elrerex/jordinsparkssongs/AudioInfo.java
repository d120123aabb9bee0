/*
 * Copies the tags out of a finished MetadataTask. The year becomes text, and a year of -1 becomes
 * an empty string.
 */
package com.elrerex.jordinsparkssongs;

/**
 * The tags read from a track's file, as the track info dialog shows them. A missing tag is null,
 * and a missing year is empty.
 */
public class AudioInfo {
	public String artist;
	public String album;
	public String year;

	AudioInfo(MetadataTask task) {
		artist = task.getArtist();
		album = task.getAlbum();
		year = task.getYear() != -1 ? String.valueOf(task.getYear()) : "";
	}
}
