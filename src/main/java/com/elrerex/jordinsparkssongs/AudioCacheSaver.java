/*
 * Serializes a parked cache map to the app's private storage on the worker thread and reports the
 * outcome by local broadcast. It only writes what AudioCacheService has parked under the filename
 * and never loads or builds a map itself, so a missing map ends as ERROR. save is also used by
 * AudioCacheUpdater.
 */
package com.elrerex.jordinsparkssongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService parked under the FILENAME extra to that file in the app's
 * files, and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// ERROR is the default and is replaced only after save returns, so both a missing map and
		// a failed write report ERROR.
		String action = "com.elrerex.jordinsparkssongs.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map != null) {
			try {
				save(this, filename, map);
				action = "com.elrerex.jordinsparkssongs.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's contents rather than appending to them.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
		try {
			// Holding the map's lock during writeObject keeps its synchronized methods from
			// changing it partway through the write.
			synchronized (map) {
				out.writeObject(map);
			}
		} finally {
			out.close();
		}
	}
}
