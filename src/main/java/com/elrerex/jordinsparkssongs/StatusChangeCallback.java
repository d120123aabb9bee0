/*
 * A single-method callback that takes a track's file key and its new state.
 */
package com.elrerex.jordinsparkssongs;

/**
 * Told by an AudioCacheMap when the state of one of its tracks changes.
 */
public interface StatusChangeCallback {
	void onStatusChanged(String file, CacheItem.CacheState newState);
}
