/*
 * Runs on the AsyncTask background thread. A MediaMetadataRetriever is pointed at the URL,
 * readTags fills in the tags, and the Boolean result reports success.
 */
package com.elrerex.jordinsparkssongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track over its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	public RemoteMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		source = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// If setDataSource or readTags throws a runtime exception, the result is false; the
			// finally block releases the retriever in both cases.
			retriever.setDataSource(source, new HashMap<String, String>());
			readTags(retriever);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} finally {
			release(retriever);
		}
	}
}
