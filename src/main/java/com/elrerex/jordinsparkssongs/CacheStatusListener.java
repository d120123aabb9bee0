package com.elrerex.jordinsparkssongs;

/**
 * Implemented by AudioCacheService; a screen holds one while it is bound to the cache.
 */
public interface CacheStatusListener {
}
