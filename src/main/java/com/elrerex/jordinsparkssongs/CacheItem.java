/*
 * Records one cached track: its URI, local path, pinned flag, cache state and stored position,
 * serializable with a fixed version id so that stored records keep reading back.
 */
package com.elrerex.jordinsparkssongs;

import java.io.Serializable;

/**
 * One track in an AudioCacheMap, keyed by its URI (fileName). pinned marks a track whose file is
 * kept in the cache; progress is the stored play position.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName;
	/**
	 * The path starts empty, never null.
	 */
	public String path = "";
	public boolean pinned;
	public CacheState state = CacheState.NONE;
	public int progress;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
