package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME key (AudioCacheService.registerCacheMap) to
 * the app file of that name, and answers with a SAVED or ERROR broadcast carrying the key.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheLoader uses the same extra for the same key.
     */
    static final String EXTRA_FILENAME = "com.dalvito.daddyyankeenewsongs.extra.FILENAME";
    /** AudioCacheService creates this channel. */
    static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started by startForegroundService, so the service must enter the foreground at once. */
    static void startForeground(android.app.Service service) {
        // AudioCacheUpdater uses the same id, so both services share one notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void save(Context context, String key, AudioCacheMap map) throws IOException {
        // Opening the file truncates it, so the old index is gone before the new one is written.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(key))))) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This happens in onCreate, before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        // With no registered map nothing is written, and the file keeps its old contents.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, key, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.dalvito.daddyyankeenewsongs.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
