package com.dalvito.daddyyankeenewsongs;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote track's offline copy.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * A new item has no copy, no file name and 0 progress.
     */
    public Status status = Status.NONE;
    /** Set while a downloaded copy is in the cache (AudioCacheService.setItemFlag's inCache). */
    public boolean flagged;
    /** File name of the copy in the cache folder (AudioCacheMap.getPath gives its full path). */
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        // A new object each call, so changing one item leaves the others as they were.
        return new CacheItem();
    }
}
