package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app file named by the FILENAME key into a new cache map and registers it under that
 * key (AudioCacheService.getCacheMap), then answers with LOADED, FILE_NOT_FOUND or ERROR, each
 * carrying the key and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.dalvito.daddyyankeenewsongs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Fills a fresh map with no deletion listener. try-with-resources closes the file even when
     * read throws, for example EOFException on a truncated file.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The key is a plain file name in the app's private files folder.
        File file = getFileStreamPath(key);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(key, load(file));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file or an unknown status name.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The outcome is the last part of the action, so a receiver filters on one of the three.
        Intent done = new Intent("com.dalvito.daddyyankeenewsongs.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheSaver.EXTRA_FILENAME, key);
        // The flag is only echoed back; when the request has none, false goes out.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
