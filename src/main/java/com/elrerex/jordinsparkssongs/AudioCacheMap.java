/*
 * Holds per-URI cache state (path, progress, cached flag and download state) in an access-ordered
 * map of bounded size. Every setter goes through obtain, which creates the entry and then trims,
 * so any write can evict the least recently used track. Reads through getItem also count as use,
 * but contains does not. Methods lock the map itself, and the status callback is called outside
 * that lock. AudioCacheSaver serializes the map while holding the same lock.
 */
package com.elrerex.jordinsparkssongs;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cache's tracks by URI, least recently used first. Past its capacity the oldest track is
 * dropped and its cached file deleted. Saved and loaded whole by AudioCacheSaver and
 * AudioCacheLoader with Java serialization.
 */
public class AudioCacheMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Capacity 0 evicts any entry that obtain adds at once, so EMPTY stays empty whatever is
	 * written to it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener {
		void onDeleted(String file, String path, boolean success);
	}

	/**
	 * Both fields are transient, so a map read back from a file has neither until its owner sets
	 * them again.
	 */
	public transient StatusChangeCallback statusCallback;
	public transient DeleteListener deleteListener;

	private final int capacity;
	// The app's own external music folder, which needs no run-time permission; AudioCacheService
	// sets it when it starts. Empty while shared storage is unavailable.
	private static String directory = "";
	/**
	 * The true third argument orders entries by access, so iteration runs from least to most
	 * recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * trim runs only when a new entry is added. The new entry is the most recent, so it survives
	 * unless the capacity is 0.
	 */
	private CacheItem obtain(String file) {
		CacheItem item = items.get(file);
		if (item == null) {
			item = new CacheItem(file);
			items.put(file, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<CacheItem> eldest = items.values().iterator();
		// The iterator starts at the eldest entry, and removing through it keeps it valid, so each
		// pass drops the next eldest. Example: capacity 2 holding A, B, C evicts A only.
		while (items.size() > capacity) {
			evict(eldest.next());
			eldest.remove();
		}
	}

	private void evict(final CacheItem item) {
		// Only a pinned entry whose path names an existing file has that file deleted; any other
		// entry only leaves the map. The listener is told when the FileDeleteTask reports its
		// result.
		if (item.pinned && item.path.length() > 0 && new File(item.path).exists()) {
			(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					if (deleteListener != null) {
						deleteListener.onDeleted(item.fileName, item.path, success);
					}
				}
			})).execute(item.path);
		}
	}

	public final synchronized boolean contains(String file) {
		return items.containsKey(file);
	}

	public final synchronized CacheItem getItem(String file) {
		CacheItem item = items.get(file);
		// A URI that is not in the map gives CacheItem.empty() rather than null.
		return item != null ? item : CacheItem.empty();
	}

	public final synchronized CacheItem.CacheState getState(String file) {
		return getItem(file).state;
	}

	public final void setState(String file, CacheItem.CacheState state) {
		setProgressAndState(file, -1, state);
	}

	/**
	 * A negative progress leaves the stored progress as it is. The status callback hears only of
	 * a state that changed.
	 */
	public final void setProgressAndState(String file, int progress, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(file);
			if (progress >= 0) {
				item.progress = progress;
			}
			// The change is decided inside the lock, but the callback runs after the lock is
			// released. Example: setting DOWNLOADED twice notifies only once.
			changed = item.state != state;
			item.state = state;
		}
		if (changed && statusCallback != null) {
			statusCallback.onStatusChanged(file, state);
		}
	}

	public final synchronized void setProgress(String file, int progress) {
		obtain(file).progress = progress;
	}

	public final synchronized boolean isCached(String file) {
		return getItem(file).pinned;
	}

	public final synchronized void setCached(String file, boolean cached) {
		obtain(file).pinned = cached;
	}

	public final synchronized String getPath(String file) {
		return getItem(file).path;
	}

	public final synchronized void setPath(String file, String path) {
		obtain(file).path = path;
	}

	public final String getDirectory() {
		return directory;
	}

	static void setDirectory(File dir) {
		// A null directory leaves the previous value in place.
		if (dir != null) {
			directory = dir.getAbsolutePath();
		}
	}

	/**
	 * The file a download of this URI goes to: its guessed name in the cache directory, after a
	 * hash of the URI so that two URIs never share a file.
	 */
	public final String createPath(String file) {
		// Example: for a URI whose guessed name is song.mp3, the name is the URI's hashCode in
		// hex, an underscore, then song.mp3. The directory is read at call time.
		String name = Integer.toHexString(file.hashCode()) + "_" + URLUtil.guessFileName(file, null, null);
		return new File(directory, name).getAbsolutePath();
	}

	public final synchronized String getDownloadPath(String file) {
		String path = getPath(file);
		// A stored path wins over a new one, so an entry that already has a path keeps it even if
		// the directory changes later.
		return path.length() > 0 ? path : createPath(file);
	}

	/**
	 * Takes in the tracks of the other map; where both hold a track, the other map's wins.
	 */
	public final void merge(AudioCacheMap other) {
		// The other map is locked first and then this one, so neither changes during the copy. The
		// CacheItem objects are shared between the maps, not copied.
		synchronized (other) {
			synchronized (this) {
				for (CacheItem item : other.items.values()) {
					items.put(item.fileName, item);
				}
				// In access order, a put on an existing key counts as use, so merged tracks become
				// the most recent and trim evicts this map's untouched tracks first.
				trim();
			}
		}
	}
}
