package com.dalvito.daddyyankeenewsongs;

/**
 * The cache that a screen binds to (AudioCacheService).
 */
public interface AudioCacheManager {
    /** Told of every status change of a cache key. */
    interface Listener {
        /**
         * AudioCacheMap.setItemStatus calls this only when the status really changes.
         */
        void onCacheKeyStatusChanged(String key, CacheItem.Status status);
    }
}
