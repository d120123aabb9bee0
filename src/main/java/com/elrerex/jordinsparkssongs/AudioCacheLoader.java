/*
 * Runs on the IntentService worker thread, one intent at a time. It deserializes the named cache
 * file, hands the map to AudioCacheService, and then always sends a local broadcast. The
 * broadcast's action tells which outcome happened. It echoes the filename and the merge flag, so
 * the receiver can match the reply to its request and knows whether to merge. load is also used by
 * AudioCacheUpdater.
 */
package com.elrerex.jordinsparkssongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by the FILENAME extra from the app's files, parks its map with
 * AudioCacheService under that name and answers with LOADED, FILE_NOT_FOUND or ERROR, passing
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_MERGE_AND_DELETE = "com.elrerex.jordinsparkssongs.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// LOADED is the default and stays only if nothing below throws. A failed read parks no
		// map.
		String action = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.putCacheMap(filename, load(this, filename));
		} catch (FileNotFoundException e) {
			action = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			action = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag is false when the request did not carry it.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
