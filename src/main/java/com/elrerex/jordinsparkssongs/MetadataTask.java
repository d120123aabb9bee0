/*
 * Base of the background metadata readers. A subclass reads in doInBackground, stores tags through
 * readTags and the URL in source, and returns whether it succeeded. onPostExecute then routes the
 * result to the listener on the main thread. The tag fields are written on the worker thread and
 * read through the getters only after the task finishes.
 */
package com.elrerex.jordinsparkssongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the tags of a track, or the statistics of a live stream, in the background, and reports
 * to its MetadataListener on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Boolean> {

	// The year is the tag's leading digits: an MP4 file's year tag is its date tag (2008-05-12T07:00:00Z).
	private static final Pattern YEAR = Pattern.compile("^\\d{1,4}");

	public interface MetadataListener {
		/**
		 * The track's tags were read; the task's getters give them.
		 */
		void metadataReady(MetadataTask task);

		/**
		 * Nothing could be read from previousSource.
		 */
		void metadataFailed(MetadataTask task, String previousSource);

		/**
		 * The live stream's statistics were read.
		 */
		void streamInfoReady(MetadataTask task, ShoutcastInfo info);
	}

	final MetadataListener listener;
	// The URL that was read, or null for a bundled file
	String source;
	private String title;
	private String artist;
	private String album;
	private int year = -1;

	MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	/**
	 * The year tag, or -1 when the track has none.
	 */
	public int getYear() {
		return year;
	}

	/**
	 * Takes the tags of the track that the retriever holds. A missing tag stays null.
	 */
	final void readTags(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String yearTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Examples: 2008-05-12T07:00:00Z gives 2008, a padded 1999 gives 1999, and a missing or
		// non-numeric tag gives -1; at most four digits are taken.
		Matcher digits = YEAR.matcher(yearTag != null ? yearTag.trim() : "");
		year = digits.find() ? Integer.parseInt(digits.group()) : -1;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// An IOException from release is printed and not passed on.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean read) {
		if (read) {
			listener.metadataReady(this);
		} else {
			// Passing source lets the listener tell which URL failed.
			listener.metadataFailed(this, source);
		}
	}
}
