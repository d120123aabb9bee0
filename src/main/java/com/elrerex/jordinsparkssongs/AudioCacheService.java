/*
 * Keeps the app's audio cache, a map from source URI to cached file state plus the map file it is
 * saved to, and drives four helper services around it. Commands arrive through onStartCommand or
 * through the public methods a bound client calls. Downloads go to FileDownloader, map files go to
 * AudioCacheSaver and AudioCacheLoader, and a finished download that belongs to another map file
 * goes to AudioCacheUpdater. Each helper answers with a local broadcast, which one of the four
 * inner receivers turns into changes to currentMap and to the saving, loading and pending fields,
 * and into this service's own AudioCache broadcasts. Maps reach the helpers through the static
 * cacheMaps table keyed by file name, because the intents carry only names. onCreate registers the
 * receivers before any command arrives, and onDestroy unregisters them before its final save.
 */
package com.elrerex.jordinsparkssongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and as a bound service. The getters and setters near the end forward to
 * currentMap; while that field is null they return an empty or false result or do nothing.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

	/**
	 * Only starts the service: onStartCommand returns at once for this action, so onCreate's setup
	 * is its whole effect.
	 */
	private static final String ACTION_START = "com.elrerex.jordinsparkssongs.AudioCache.action.START";

	private static final String BROADCAST_DOWNLOADED = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.DOWNLOADED";

	/**
	 * The source URI is the key of an entry in currentMap; ACTION_DELETE reuses this extra for the
	 * key to delete.
	 */
	private static final String EXTRA_FROM_URI = "com.elrerex.jordinsparkssongs.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.elrerex.jordinsparkssongs.extra.TO_PATH";
	private static final String ACTION_SET_ITEM = "com.elrerex.jordinsparkssongs.AudioCache.action.SET_ITEM";

	private static final String ACTION_SAVE_CACHE = "com.elrerex.jordinsparkssongs.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.elrerex.jordinsparkssongs.AudioCache.action.LOAD_CACHE";
	private static final String BROADCAST_SAVED = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.ERROR";
	/**
	 * Names a map file in save and load intents and in the saver and loader replies; the receivers
	 * compare it with savingFilename or loadingFilename.
	 */
	static final String EXTRA_FILENAME = "com.elrerex.jordinsparkssongs.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "com.elrerex.jordinsparkssongs.extra.ERROR_MESSAGE";

	/**
	 * Read with ACTION_SAVE_CACHE: when true, the save is skipped unless hasUnsavedChanges reports
	 * a change newer than the last completed save.
	 */
	private static final String EXTRA_ONLY_IF_CHANGED = "com.elrerex.jordinsparkssongs.extra.ONLY_IF_CHANGED";

	private static final String ACTION_DOWNLOAD = "com.elrerex.jordinsparkssongs.AudioCache.action.DOWNLOAD";

	/**
	 * When false, queueDownload returns early for an entry that is marked cached and whose file
	 * still exists.
	 */
	private static final String EXTRA_OVERWRITE = "com.elrerex.jordinsparkssongs.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "com.elrerex.jordinsparkssongs.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.elrerex.jordinsparkssongs.extra.AUTOPLAY_INTENT";

	private static final String BROADCAST_DOWNLOADING = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.DOWNLOADING";

	private static final String BROADCAST_ALREADY_IN_CACHE = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DELETED = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.DELETED";

	private static final String ACTION_DELETE = "com.elrerex.jordinsparkssongs.AudioCache.action.DELETE";
	/**
	 * The strings from here to UPDATER_ACTION_SET_DOWNLOADED are actions sent to, or broadcasts
	 * received from, the helper services. The filters in onCreate match them exactly, so a
	 * receiver stops getting a broadcast whose action string differs.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = "com.elrerex.jordinsparkssongs.FileDownloader.action.CANCEL";

	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.elrerex.jordinsparkssongs.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.elrerex.jordinsparkssongs.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.elrerex.jordinsparkssongs.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.elrerex.jordinsparkssongs.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.elrerex.jordinsparkssongs.FileDownloader.broadcast.ERROR";

	private static final String SAVER_BROADCAST_SAVED = "com.elrerex.jordinsparkssongs.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.elrerex.jordinsparkssongs.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.elrerex.jordinsparkssongs.AudioCacheSaver.broadcast.ERROR";

	private static final String LOADER_BROADCAST_LOADED = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.elrerex.jordinsparkssongs.AudioCacheLoader.broadcast.ERROR";

	private static final String UPDATER_BROADCAST_SAVED = "com.elrerex.jordinsparkssongs.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.elrerex.jordinsparkssongs.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.elrerex.jordinsparkssongs.AudioCacheUpdater.broadcast.ERROR";
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.elrerex.jordinsparkssongs.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_KEY = "com.elrerex.jordinsparkssongs.extra.KEY";
	private static final String EXTRA_PATH = "com.elrerex.jordinsparkssongs.extra.PATH";

	private static final String BROADCAST_STATUS_CHANGE = "com.elrerex.jordinsparkssongs.AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_FILE = "com.elrerex.jordinsparkssongs.extra.FILE";
	private static final String EXTRA_STATUS = "com.elrerex.jordinsparkssongs.extra.STATUS";
	/**
	 * SharedPreferences file for the not-found marks; each key is the prefix plus a map file name,
	 * so marking "old.cache" stores true under "notfound_old.cache".
	 */
	private static final String PREF_NAME = "AudioCacheService";
	private static final String PREF_NOTFOUND_KEY_PREFIX = "notfound_";

	private LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the map file that currentMap belongs to; it stays empty until switchCache sets it.
	 * Save and load commands fall back to it, and it is stamped into each download intent so the
	 * receivers can tell their own downloads apart.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight, or empty. startSaver will not start a second save of the same
	 * name, and only a saver reply carrying this name is acted on.
	 */
	private String savingFilename;
	/**
	 * The same role for loads: startLoader skips a name equal to it, and the cancel, not-found and
	 * error replies are acted on only when they match it.
	 */
	private String loadingFilename;
	/**
	 * A map file to load once the running save ends; the saver receiver starts its loader on any
	 * outcome, and startLoader clears it when it starts that name directly.
	 */
	private String pendingFilename = "";
	/**
	 * Compared with lastChangeMillis by hasUnsavedChanges: a change counts as unsaved while its
	 * time is later than this value.
	 */
	private long lastSavedMillis;
	private long lastChangeMillis;
	// When the save in flight started; a change after it is not in the saved file.
	private long savingStartedMillis;
	/**
	 * URIs whose download was started or reported as running. The set is created lazily and set
	 * back to null when its last entry goes, so isPending treats null and empty alike.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Turns deletions reported by the map into DELETED or ERROR broadcasts; switchCache and the
	 * loader receiver attach it again to each map they make current.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String file, String path, boolean success) {
			if (success) {
				broadcastDeleted(file, path);
			} else {
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	private NotificationManager notificationManager;
	private static final String EXTRA_TIMESTAMP = "com.elrerex.jordinsparkssongs.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.elrerex.jordinsparkssongs.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrerex.jordinsparkssongs.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_PROGRESS_BYTES = "com.elrerex.jordinsparkssongs.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.elrerex.jordinsparkssongs.extra.TOTAL_BYTES";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elrerex.jordinsparkssongs.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Optional second listener; mapStatusBroadcaster calls it after its own broadcast and skips it
	 * when null.
	 */
	private StatusChangeCallback statusListener;
	/**
	 * Downloads that put the service in the foreground and have not ended yet. Each ending branch
	 * decrements it and clamps it at zero; at zero, pending changes are saved and
	 * stopForeground(true) also removes the progress notification.
	 */
	private int activeDownloads;
	/**
	 * Static, so it outlives a single service instance; the save intent carries only a file name,
	 * and the map to write is handed over here under that name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private static final String EXTRA_MERGE_AND_DELETE = "com.elrerex.jordinsparkssongs.extra.MERGE_AND_DELETE";
	/**
	 * Starts as an empty map sized by getDefaultCapacity(); it has no status callback until
	 * onCreate attaches one.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
	/**
	 * Each state change in the current map stamps lastChangeMillis, so any status change marks the
	 * map as unsaved; the change then goes out as a STATUS_CHANGE broadcast and to statusListener.
	 */
	private StatusChangeCallback mapStatusBroadcaster = new StatusChangeCallback() {

		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState newState) {
			lastChangeMillis = System.currentTimeMillis();
			broadcastStatusChange(file, newState);
			if (statusListener != null) {
				statusListener.onStatusChanged(file, newState);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The service can start with no screen open, so it gives ConnectivityUtils its context too.
		ConnectivityUtils.setContext(this);
		AudioCacheMap.setDirectory(getExternalFilesDir(Environment.DIRECTORY_MUSIC));
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26; the id "audio_cache" has to equal the one in
		// getNotificationBuilder, or the download notification has no channel on those versions.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already made a map, so this only replaces a null or the EMPTY map.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		currentMap.statusCallback = mapStatusBroadcaster;
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverFilter.addAction(SAVER_BROADCAST_ERROR);
			saverFilter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			return Service.START_NOT_STICKY;
		}
		if (action.equals(ACTION_SAVE_CACHE)) {
			String toSave = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to currentFilename; if both are empty, startSaver
			// gets an empty or null name and starts nothing.
			if (toSave == null || toSave.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					toSave = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(toSave);
			}
			return Service.START_NOT_STICKY;
		}
		if (action.equals(ACTION_LOAD_CACHE)) {
			String toLoad = intent.getStringExtra(EXTRA_FILENAME);
			// As with saving, startLoader ignores an empty name, so no load starts when neither
			// name is set.
			if ((toLoad == null || toLoad.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				toLoad = currentFilename;
			}
			startLoader(toLoad);
			return Service.START_NOT_STICKY;
		}
		// Accepted, but it has no effect here.
		if (action.equals(ACTION_SET_ITEM)) {
			return Service.START_NOT_STICKY;
		}
		if (action.equals(ACTION_DOWNLOAD)) {
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			queueDownload(fromURI, overwrite, autoPlay, autoPlayIntent);
			return Service.START_NOT_STICKY;
		}
		if (action.equals(ACTION_DELETE)) {
			// The key to delete travels in EXTRA_FROM_URI, the same extra that names a download
			// source.
			String toDelete = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(toDelete);
			return Service.START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {

		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusCallback = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder holding this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after all of
		// them had unbound.
		return true;
	}

	private void saveIfChanged() {
		// Saves to currentFilename only when a change is newer than the last completed save; an
		// empty currentFilename makes startSaver do nothing.
		if (hasUnsavedChanges()) {
			saveFile(currentFilename);
		}
	}

	private void saveFile(String filename) {
		startSaver(filename, currentMap);
	}

	/**
	 * Ignores an empty name, a null map, and a name already being saved, so repeated requests
	 * while that file is being written start one save. The map is parked in cacheMaps before the
	 * intent goes out, and the start time recorded here becomes lastSavedMillis when the save
	 * succeeds.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.putCacheMap(filename, map);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFilename = filename;
				savingStartedMillis = System.currentTimeMillis();
				// Started as a foreground service so it can run while the app is in the
				// background; on API 26 and later such a service has to call startForeground soon
				// after it starts.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * The same de-duplication as startSaver, keyed on loadingFilename. Starting the pending name
	 * here clears pendingFilename, so the saver receiver does not load it a second time.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Creates the table on first use. A null map removes the entry, as it must, because
	 * ConcurrentHashMap rejects null values; an empty or null name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map was stored, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Asks the loader to read another map file and fold it into the current one; the
	 * MERGE_AND_DELETE branch of AudioCacheLoaderReceiver handles the result. Files already marked
	 * not found are skipped, and so is the current file. loadingFilename is not touched, so a
	 * merge load can run beside a normal load.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			if (!markedNotFound(this, filename)) {
				if (!filename.equals(currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Registers the current map under its own name before saving, even when a save of that name is
	 * already running and startSaver skips its own put.
	 */
	private void persistCurrent() {
		putCacheMap(currentFilename, currentMap);
		saveFile(currentFilename);
	}

	/**
	 * Without a parked map for filename, this starts on a new map, which takes in the outgoing one
	 * when merging, and loads the file; the LOADED broadcast then calls this again. With a parked
	 * map, merge is called on the incoming map with the outgoing one before it becomes current.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap localMap = getCacheMap(filename);
		if (localMap == null) {
			AudioCacheMap outgoingMap = currentMap;
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
			currentMap.statusCallback = mapStatusBroadcaster;
			if (merge && outgoingMap != null) {
				currentMap.merge(outgoingMap);
			}
			// Registered under the new name before the load starts, so that when the LOADED reply
			// runs switchCache again, getCacheMap finds a map there and the else branch adopts it.
			putCacheMap(filename, currentMap);
			startLoader(filename);
		} else {
			// A map put into cacheMaps elsewhere has none of this service's listeners, so both are
			// attached before it becomes current.
			localMap.deleteListener = mapListener;
			localMap.statusCallback = mapStatusBroadcaster;
			// Skipped when the found map is already current, so a map is never merged into itself.
			if (merge && currentMap != null && localMap != currentMap) {
				localMap.merge(currentMap);
			}
			currentMap = localMap;
		}
		// Set on both paths; the loader receiver accepts a plain LOADED reply only for this name.
		currentFilename = filename;
	}

	/**
	 * With currentMap set there are three cases. A name equal to the current one returns at once.
	 * With no current name, say "" switching to "a.cache", the in-memory entries are merged into
	 * a.cache's map. With a current name, say "a.cache" switching to "b.cache", a.cache is saved
	 * first and b.cache is opened without merging. When currentMap is null, the file is opened
	 * without merging.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					persistCurrent();
				} else {
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	private boolean hasUnsavedChanges() {

		// Both values start at 0, so a new service with no change has nothing to save.
		return lastChangeMillis > lastSavedMillis;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI twice leaves one entry.
	 */
	private void addPending(String file) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(file);
	}

	final boolean isPending(String file) {
		return (pendingDownloads != null && file != null && pendingDownloads.contains(file));
	}

	/**
	 * Queues with no overwrite, no autoplay and no callback intent, and returns queueDownload's
	 * result.
	 */
	public final boolean download(String fromURI) {
		return queueDownload(fromURI, false, false, null);
	}

	/**
	 * Built once and reused, so progress updates change the same notification that startForeground
	 * shows; it is ongoing, alerts only once, and uses the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, when its cached file exists and is reported as
	 * already in the cache, or when a download was started. It returns false with no map, with a
	 * null or empty URI, or while offline. The cache check comes before the connectivity check, so
	 * a cached file is found even offline.
	 */
	public final boolean queueDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(fromURI)) {
			return true;
		}
		if (currentMap != null && fromURI != null && fromURI.length() > 0) {
			if (!overwrite) {
				if (currentMap.isCached(fromURI)) {
					String path = currentMap.getPath(fromURI);
					// The cached flag alone is not enough: the file must still exist on disk, or a
					// fresh download is started.
					if ((new File(path)).exists()) {
						currentMap.setState(fromURI, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromURI, path);
						return true;
					}
				}
			}
			if (ConnectivityUtils.isOnline()) {

				// Set to QUEUED here; FileDownloaderReceiver moves the entry to DOWNLOADING when
				// FileDownloader reports that the download is running.
				currentMap.setState(fromURI, CacheItem.CacheState.QUEUED);

				(new File(currentMap.getDirectory())).mkdirs();
				// A fresh path is created and stored, and the intent reads it back from the map,
				// so the downloader gets the path the map records.
				String downloadPath = currentMap.createPath(fromURI);
				currentMap.setPath(fromURI, downloadPath);
				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra(EXTRA_FROM_URI, fromURI);
				intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(fromURI));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// FileDownloaderReceiver reads this extra from the replies and compares it with
				// currentFilename to decide isMyCache.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

				// Only a download that starts enters the foreground and raises activeDownloads, so
				// its terminal broadcast lowers it again.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				// Marked pending after the start, so a second request for the same URI returns
				// true at the top without starting another download.
				addPending(fromURI);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an entry in QUEUED or DOWNLOADING state is cancelled. The request goes to
	 * FileDownloader as its CANCEL action; the outcome comes back as a CANCELLED broadcast, and
	 * nothing in the map changes here.
	 */
	public final void cancelDownload(String fromURI) {
		if (currentMap != null && fromURI != null && fromURI.length() > 0) {
			CacheItem.CacheState state = currentMap.getState(fromURI);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromURI);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Each outgoing broadcast below goes through LocalBroadcastManager, so only receivers in this
	 * process get it, and each one carries the DEFAULT category.
	 */
	private void broadcastDownloading(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromURI, String inCachePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, inCachePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String file, String inCachePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FROM_URI, file);
		intent.putExtra(EXTRA_TO_PATH, inCachePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty file and no message; used for failed saves and loads and for
	 * download errors that come without text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state goes out as its enum name, so a receiver can turn it back with CacheState.valueOf.
	 */
	private void broadcastStatusChange(String file, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each call counts one more active download. startForeground uses the same id every time, so a
	 * single notification stands for all downloads and the PROGRESS branch updates its text.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Remembers cache files that could not be found, so they are not merged again.
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREF_NOTFOUND_KEY_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Defaults to false, so a name that was never marked is tried.
	 */
	private static boolean markedNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(PREF_NOTFOUND_KEY_PREFIX + filename, false);
			}
		}
		return false;
	}

	/**
	 * Initial capacity of each map this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Returns false with no map or key, while offline, or when the entry is not marked cached.
	 * Otherwise it returns true at once, and the three outcomes differ. An empty path changes
	 * nothing. An existing file is deleted by FileDeleteTask, and its callback resets the entry
	 * and broadcasts DELETED or ERROR. A missing file only has its entry reset, with no broadcast.
	 */
	public final boolean deleteCached(String fromURI) {
		if (currentMap == null || fromURI == null || fromURI.length() <= 0) {
			return false;
		}
		if (ConnectivityUtils.isOnline()) {
			if (currentMap.isCached(fromURI)) {
				// Final copies, so the callback can use them after this method has returned.
				final String filename = fromURI;
				final String path = currentMap.getPath(fromURI);
				if (path == null || path.length() <= 0) {
					return true;
				}
				File deleteFile = new File(path);
				if (deleteFile.exists()) {
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							if (success) {
								currentMap.setCached(filename, false);
								currentMap.setState(filename, CacheItem.CacheState.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					};
					(new FileDeleteTask(callback)).execute(path);
				} else {
					// The file is gone already, so the entry is reset at once: not cached, state
					// READY.
					currentMap.setCached(fromURI, false);
					currentMap.setState(fromURI, CacheItem.CacheState.READY);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * From here on, the getters and setters forward to currentMap; while it is null the getters
	 * return "", CacheItem.empty() or false, and the setters do nothing.
	 */
	public final String getCacheDirectory() {
		if (currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String file) {
		if (currentMap != null) {
			return currentMap.getItem(file);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(String file) {
		if (currentMap != null) {
			return currentMap.contains(file);
		}
		return false;
	}

	public final boolean isCached(String file) {

		if (currentMap != null) {
			return currentMap.isCached(file);
		}
		return false;
	}

	/**
	 * Pinning is stored as the cached flag, the same flag a finished download sets.
	 */
	public final void setPinned(String file, boolean pinned) {
		if (currentMap != null) {
			currentMap.setCached(file, pinned);
		}
	}

	public final void setProgress(String file, int progress) {
		if (currentMap != null) {
			currentMap.setProgress(file, progress);
		}
	}

	public final void setStatus(String file, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setState(file, status);
		}
	}

	public final void setProgressStatus(String file, int progress, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setProgressAndState(file, progress, status);
		}
	}

	public final String getFilePath(String file) {
		if (currentMap != null) {
			return currentMap.getPath(file);
		}
		return "";
	}

	public final String getDownloadPath(String file) {
		if (currentMap != null) {
			return currentMap.getDownloadPath(file);
		}
		return "";
	}

	/**
	 * Handles FileDownloader's replies. A reply is applied to currentMap when its download was
	 * queued under the current map file (isMyCache) or its URI is tracked in currentMap. A
	 * finished download for another map file is also passed on to AudioCacheUpdater. Ending
	 * branches lower activeDownloads only for downloads judged counted by isMyCache or the pending
	 * set.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String extraAudioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// False when the extra is missing, so such a reply is handled only through
			// currentMap.contains and the pending set.
			boolean isMyCache = extraAudioCacheFilename != null && extraAudioCacheFilename.equals(currentFilename);
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (isMyCache || currentMap.contains(fromURI)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
						// Added again here, so a download reported as running counts as pending
						// even if this instance did not queue it.
						addPending(fromURI);
						broadcastDownloading(fromURI, toPath);
					}
				}
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (isMyCache || currentMap.contains(fromURI)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentMap.setCached(fromURI, true);
						currentMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						// The PendingIntent given to queueDownload is fired to start playback; one
						// that was cancelled is ignored.
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Decided before the URI leaves the pending set below, since isPending
						// would be false afterwards.
						boolean wasForegroundIntent = false;
						if (isMyCache || isPending(fromURI)) {
							wasForegroundIntent = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromURI, toPath);
						if (wasForegroundIntent) {
							activeDownloads--;
							// Clamped at zero; when the last counted download ends, pending
							// changes are saved and the service leaves the foreground.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs apart from the block above, so a URI tracked in currentMap but queued
					// under another file is updated here and also passed to that file's updater.
					if (!isMyCache) {
						// The download belongs to another cache file; let the updater record it there.
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (extraAudioCacheFilename != null && !extraAudioCacheFilename.isEmpty()) {
							if (fromURI != null && !fromURI.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// All of the reply's extras are copied first; the file
										// name, key and path are then set explicitly under the
										// updater's extra names.
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, extraAudioCacheFilename);
									updaterIntent.putExtra(EXTRA_KEY, fromURI);
									updaterIntent.putExtra(EXTRA_PATH, toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			} else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (isMyCache || currentMap.contains(fromURI)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The text shown is the last path segment: "/storage/Music/song.mp3" gives
						// "song.mp3". With no '/' a backslash is tried, with neither the whole
						// path is used, and a null path shows nothing.
						String filename = "";
						if (toPath != null) {
							int filenameDelimiter = toPath.lastIndexOf('/');
							if (filenameDelimiter < 0) {
								filenameDelimiter = toPath.lastIndexOf('\\');
							}
							if (filenameDelimiter >= 0) {
								filename = toPath.substring(filenameDelimiter + 1);
							} else {
								filename = toPath;
							}
						}
						// Uses the same builder and id as the foreground notification, so this
						// updates it in place with a determinate bar instead of adding a second
						// one.
						Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (isMyCache || currentMap.contains(fromURI)) {
						// Only the state changes here; the path and cached flag are not touched.
						currentMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
					}
					// A download queued under another cache file is still pending here.
					if (isMyCache || isPending(fromURI)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (isMyCache || currentMap.contains(fromURI)) {
						currentMap.setState(fromURI, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// An error text from FileDownloader is forwarded with the URI; without
						// one, broadcastError sends a plain ERROR with an empty file.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory("android.intent.category.DEFAULT");
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							errorIntent.putExtra(EXTRA_FILE, fromURI);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}
					// A download queued under another cache file is still pending here.
					if (isMyCache || isPending(fromURI)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver's replies and acts only on the file named in savingFilename,
	 * ignoring replies for any other name. Each outcome clears savingFilename, so another save can
	 * start, and then starts the load waiting in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFilename != null && savedFilename.equals(savingFilename)) {
					// Uses the save's start time, not the time it ended: for a save started at
					// 1200 and ended at 1500, a change at 1300 stays newer, so the map still
					// counts as unsaved.
					lastSavedMillis = savingStartedMillis;
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra(EXTRA_FILENAME, savedFilename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFilename != null && savedFilename.equals(savingFilename)) {
					// A cancelled or failed save leaves lastSavedMillis alone, so its changes
					// still count as unsaved.
					broadcastCancelled(savedFilename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}

			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFilename != null && savedFilename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader's replies in two modes. Replies with MERGE_AND_DELETE come from
	 * loadAndMerge and fold another file into the current map. For the other replies, a LOADED
	 * reply is applied only when it names currentFilename, and the remaining outcomes need a match
	 * with loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (loadedFilename != null && loadedFilename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						boolean merged = false;
						// A merge needs a map stored in cacheMaps under the loaded name; without
						// one, nothing is merged and no LOADED broadcast goes out.
						if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
							AudioCacheMap localMap = AudioCacheService.getCacheMap(loadedFilename);
							if (localMap != null) {
								if (localMap != null) {
									localMap.deleteListener = mapListener;
									localMap.statusCallback = mapStatusBroadcaster;
									// The loaded map takes in the current one, replaces it, and is
									// registered under the current file name, so that name now
									// holds both sets of entries.
									if (localMap != currentMap && currentMap != null) {
										localMap.merge(currentMap);
									}
									currentMap = localMap;
									putCacheMap(currentFilename, currentMap);
								}
								// getFileStreamPath resolves the name in the app's private files
								// directory; the merged file there is deleted in the background,
								// and the result is ignored.
								File localFile = getFileStreamPath(loadedFilename);
								String path = localFile.getAbsolutePath();
								if (localFile.exists()) {
									FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {

										}
									};
									(new FileDeleteTask(callback)).execute(path);
								}
								// Marked not found and dropped from cacheMaps, so loadAndMerge
								// does not pick it up again.
								AudioCacheService.markNotFound(AudioCacheService.this, loadedFilename);
								AudioCacheService.putCacheMap(loadedFilename, null);
								merged = true;
							}
						}
						if (merged) {
							// The merge counts as a change, so the next saveIfChanged writes the
							// merged map under the current name.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);
						}
					} else if (loadedFilename.equals(currentFilename)) {
						// Adopts the map stored in cacheMaps under this name as current, merging
						// in the map that was current until now unless both are the same object.
						switchCache(loadedFilename, true);
						if (loadedFilename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// Stamped as a change, so the adopted map is saved on the next
						// saveIfChanged.
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(loadedFilename);
						loadingFilename = "";
					}
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
				if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
					broadcastCancelled(loadedFilename);
					loadingFilename = "";
				}

			} else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing merge source is marked so that loadAndMerge skips it next time; no
				// error is broadcast for it.
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, loadedFilename);
				} else if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}

			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A failed merge load is dropped without a broadcast.
				if (!mergeAndDelete) {
					if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater's replies for downloads recorded into another map file. Only keys
	 * still in the pending set lower activeDownloads and may end the foreground state, and a SAVED
	 * reply broadcasts DOWNLOADED whether or not the key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String downloadPath = intent.getStringExtra(EXTRA_PATH);
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// Autoplay is read from the updater's reply, the same way as for a direct
					// download.
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					boolean wasForegroundIntent = false;
					if (isPending(key)) {
						wasForegroundIntent = true;
					}
					if (wasForegroundIntent) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, downloadPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, downloadPath);
					}
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				// Cancelled and failed updates only release the pending entry and its count; no
				// broadcast goes out.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean wasForegroundIntent = false;
					if (isPending(key)) {
						wasForegroundIntent = true;
					}
					if (wasForegroundIntent) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean wasForegroundIntent = false;
					if (isPending(key)) {
						wasForegroundIntent = true;
					}
					if (wasForegroundIntent) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
