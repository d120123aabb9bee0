/*
 * Reads the tags of an asset track in the background and returns success or failure as the task's
 * result. The retriever is released and the descriptor closed whichever way the read ends.
 */
package com.elrerex.jordinsparkssongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets. The task closes the file when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor file = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the read to this asset's part of the descriptor, since one
			// file descriptor can hold several assets.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			readTags(retriever);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
