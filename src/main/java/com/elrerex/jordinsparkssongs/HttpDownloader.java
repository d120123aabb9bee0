/*
 * Streams one HTTP response body into a file in 8 KB reads. Listed MIME types are rejected before
 * any file is created, and the callback gets the running byte count every report interval. Its
 * answer can end the loop early, and then the partial file is deleted; a read or write failure
 * also deletes it and rethrows. The connection is always disconnected.
 */
package com.elrerex.jordinsparkssongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a ProgressCallback that can stop it.
 * A stopped or failed download leaves no file behind.
 */
public final class HttpDownloader {

	public interface ProgressCallback {
		/**
		 * Bytes between two progress reports, asked once the total is known.
		 */
		int getReportInterval();

		/**
		 * The length the server gives, or 0 when it gives none.
		 */
		void setTotalBytes(long bytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long bytes);
	}

	private HttpDownloader() {
	}

	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			InputStream in = connection.getInputStream();
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: text/html; charset=UTF-8 becomes text/html.
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
				}
			}
			// getContentLength, not getContentLengthLong, which exists only from API 24.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			// An unknown length, -1 from the connection, is passed on as 0.
			callback.setTotalBytes(totalBytes);
			int interval = callback.getReportInterval();
			boolean stopped = false;
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// Example: interval 65536 with full 8192-byte reads reports on every eighth
					// read; bytes after the last report are not reported.
					if (bytes - reported >= interval) {
						reported = bytes;
						stopped = callback.onProgress(bytes);
					}
				}
			} catch (IOException e) {
				out.close();
				toFile.delete();
				throw e;
			}
			out.close();
			if (stopped) {
				toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
