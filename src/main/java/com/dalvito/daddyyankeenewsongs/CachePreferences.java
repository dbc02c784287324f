package com.dalvito.daddyyankeenewsongs;

/**
 * The app's offline-copy settings. The app has no settings screen, so they keep their defaults:
 * copies may be made, and downloads left queued are started again.
 */
public class CachePreferences {
    /**
     * Not final, so code in this package can change them; the getters read the current value each
     * call.
     */
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
