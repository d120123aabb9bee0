/*
 * Records one finished download in a cache file's map and writes the map back, handling one intent
 * at a time on the worker thread. It uses the map AudioCacheService has parked for that file if
 * there is one, otherwise the file, otherwise a new empty map. The reply carries every extra of
 * the request, so receivers can tell which download it answers.
 */
package com.elrerex.jordinsparkssongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED: the
 * AUDIO_CACHE_FILENAME, KEY and PATH extras) and saves that file. Answers with SAVED or ERROR,
 * carrying the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.elrerex.jordinsparkssongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elrerex.jordinsparkssongs.extra.KEY");
		String path = intent.getStringExtra("com.elrerex.jordinsparkssongs.extra.PATH");
		String action = "com.elrerex.jordinsparkssongs.AudioCacheUpdater.broadcast.SAVED";
		try {
			// A parked map is the newest copy of the file; without one the file is read, or a new
			// map begun when there is no file yet.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch (FileNotFoundException e) {
					// A new map gets AudioCacheService's default capacity and no delete listener,
					// so files evicted from it are deleted without anyone being told.
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			// setState reaches the map's status callback only if one is set, which neither a
			// loaded map nor a new map has.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// An IOException here, like one from load, turns the reply into ERROR.
			AudioCacheSaver.save(this, filename, map);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			action = "com.elrerex.jordinsparkssongs.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// getExtras copies the whole request bundle, so the reply holds the filename, key and
		// path.
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
