/*
 * Fetches the statistics page from the stream's own host and port, strips its tags and splits the
 * text into at most seven fields for ShoutcastInfo. Success goes to streamInfoReady and failure to
 * metadataFailed with the stream URL.
 */
package com.elrerex.jordinsparkssongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the page 7.html of its server, at the host and port of
 * the stream's URL.
 */
public class LiveStreamMetadataTask extends MetadataTask<String> {

	/**
	 * A screen's handler of the statistics. The screens' MetadataListener hands on to it: the
	 * statistics to onMetadata, and a stream whose statistics could not be read to onStatus with
	 * its URL and status -1.
	 */
	public interface Listener {
		void onMetadata(ShoutcastInfo info);

		void onStatus(String message, int statusCode);
	}

	private ShoutcastInfo info;

	public LiveStreamMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Set before any network work, so a failure still reports which URL failed.
		source = params[0];
		try {
			URL stream = new URL(source);
			// A stream URL without a port gives getPort -1, which this constructor takes as the
			// protocol's default port.
			URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
			// The server sends the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// The page is gathered whole, then stripped and split; the text a,b,c,d,e,f,Song,
				// Part 2 yields seven fields with Song, Part 2 last.
				StringBuilder page = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
				// The page's text, without its markup, is one comma-separated line. The song, last,
				// may hold commas itself.
				info = new ShoutcastInfo(page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7));
				return true;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean read) {
		if (read) {
			listener.streamInfoReady(this, info);
		} else {
			// Failure falls through to MetadataTask, which reports metadataFailed with source.
			super.onPostExecute(read);
		}
	}
}
