package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY = the track URI, PATH = its copy) as DOWNLOADED in another cache
 * file (AUDIO_CACHE_FILENAME) than the current one, in its registered map if there is one, and
 * saves that file. The SAVED or ERROR answer carries all request extras back, autoplay included.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvito.daddyyankeenewsongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.extra.KEY";
    private static final String EXTRA_PATH = "com.dalvito.daddyyankeenewsongs.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String from = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its holder sees the update. Otherwise the
            // file is loaded, or a new map is made when there is no file.
            AudioCacheMap map = AudioCacheService.getCacheMap(key);
            if (map == null) {
                File file = getFileStreamPath(key);
                map = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(null);
            }
            // Only the file name is kept, and getPath resolves it against the cache folder, so the
            // copy must lie there.
            map.setPath(from, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setItemFlag(from, true);
            // Set last, so the status listener already sees the new path and flag.
            map.setItemStatus(from, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, key, map);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("com.dalvito.daddyyankeenewsongs.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so the receiver gets KEY, PATH and the rest unchanged.
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
