/*
 * Keeps an AudioCacheMap of audio items for the current cache key and drives separate services
 * that download files, load and save cache maps, and record downloads into other cache files.
 * Callers reach it through a binder or start intents. Replies come back as local broadcasts to
 * four inner receivers, which update item status and rebroadcast results to the UI. Maps pass
 * between this service and its helpers through the static registry cacheMaps, keyed by cache key.
 * Each download that starts raises activeDownloads and keeps the service in the foreground until
 * the count falls back to zero; at that point any unsaved changes are saved.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods here form the AudioCacheManager API that bound clients call through the
 * ServiceBinder returned by onBind. Callers that only start the service use the ACTION_ intents
 * handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * markNotFound stores a true flag under PREFERENCE_KEY_PREFIX_NOTFOUND plus the key in this
     * preferences file, for example "notfound_" + "list2". loadAndMerge reads that flag and skips
     * merging any key that carries it.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFERENCE_KEY_PREFIX_NOTFOUND = "notfound_";

    /**
     * onStartCommand handles these actions, but ACTION_START and ACTION_SET_ITEM do nothing there
     * beyond starting the service.
     */
    private static final String ACTION_START = "com.dalvito.daddyyankeenewsongs.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.dalvito.daddyyankeenewsongs.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.dalvito.daddyyankeenewsongs.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.dalvito.daddyyankeenewsongs.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.dalvito.daddyyankeenewsongs.AudioCache.action.SET_ITEM";

    /**
     * Extras on intents sent to the helper services and read back from their replies.
     * EXTRA_FILENAME carries a cache key, not a path.
     */
    private static final String EXTRA_FILENAME = "com.dalvito.daddyyankeenewsongs.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.dalvito.daddyyankeenewsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalvito.daddyyankeenewsongs.extra.TO_PATH";
    private static final String EXTRA_PATH = "com.dalvito.daddyyankeenewsongs.extra.PATH";
    private static final String EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.extra.KEY";
    private static final String EXTRA_OVERWRITE = "com.dalvito.daddyyankeenewsongs.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.dalvito.daddyyankeenewsongs.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dalvito.daddyyankeenewsongs.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalvito.daddyyankeenewsongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.dalvito.daddyyankeenewsongs.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalvito.daddyyankeenewsongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalvito.daddyyankeenewsongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalvito.daddyyankeenewsongs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalvito.daddyyankeenewsongs.extra.TOTAL_BYTES";

    /**
     * Results rebroadcast to the UI through LocalBroadcastManager, each with CATEGORY_DEFAULT. Any
     * receiver must therefore live in the same process.
     */
    private static final String BROADCAST_LOADED = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_STATUS_CHANGE = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DELETED = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = "com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.CANCELLED";

    /**
     * Three of these strings have the same values as EXTRA_FROM_URI, EXTRA_TO_PATH and
     * EXTRA_FILENAME. Either constant therefore reads the same extra, and the downloader receiver
     * relies on this when it reads BROADCAST_EXTRA_ERROR_MESSAGE from a FileDownloader reply.
     */
    private static final String BROADCAST_EXTRA_FROM_URI = "com.dalvito.daddyyankeenewsongs.extra.FROM_URI";
    private static final String BROADCAST_EXTRA_TO_PATH = "com.dalvito.daddyyankeenewsongs.extra.TO_PATH";
    private static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.dalvito.daddyyankeenewsongs.extra.ERROR_MESSAGE";
    private static final String BROADCAST_EXTRA_STATUS = "com.dalvito.daddyyankeenewsongs.extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME = "com.dalvito.daddyyankeenewsongs.extra.FILENAME";
    private static final String BROADCAST_EXTRA_FILE = "com.dalvito.daddyyankeenewsongs.extra.FILE";

    /**
     * DOWNLOADER_ACTION_CANCEL goes to FileDownloader from cancelDownload. The other actions are
     * FileDownloader replies, which FileDownloaderReceiver registers for in onCreate.
     */
    private static final String DOWNLOADER_ACTION_CANCEL =
            "com.dalvito.daddyyankeenewsongs.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
            "com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
            "com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
            "com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
            "com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
            "com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.ERROR";

    /**
     * Replies from AudioCacheSaver, which AudioCacheSaverReceiver matches against savingFilename.
     */
    private static final String SAVER_BROADCAST_SAVED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            "com.dalvito.daddyyankeenewsongs.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies from AudioCacheLoader for plain loads and for merge loads started by loadAndMerge.
     */
    private static final String LOADER_BROADCAST_LOADED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.dalvito.daddyyankeenewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
            "com.dalvito.daddyyankeenewsongs.AudioCacheLoader.broadcast.ERROR";

    /**
     * When a finished download belongs to a cache key other than currentKey, the downloader
     * receiver starts AudioCacheUpdater with UPDATER_ACTION_SET_DOWNLOADED.
     * AudioCacheUpdaterReceiver handles its replies.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
            "com.dalvito.daddyyankeenewsongs.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
            "com.dalvito.daddyyankeenewsongs.AudioCacheUpdater.broadcast.ERROR";

    /**
     * onCreate creates this channel on Android O and later, and getNotificationBuilder uses it for
     * the download notification.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * An empty value means no cache has been selected yet. selectCache treats that case as the
     * first selection and merges items added so far into the chosen map.
     */
    private String currentKey = "";
    /**
     * When non-empty, every saver reply starts a loader for this key once the save has finished.
     * startLoader clears it when it starts that key.
     */
    private String pendingKey = "";
    /**
     * statusListener updates this on every item status change, and the merge and load paths update
     * it too. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply for the key in savingFilename arrives.
     */
    private long lastSaveTime;
    /**
     * Key of the loader in flight. startLoader skips a second start for the same key, and cancel
     * and error replies act only when their key matches. It is reset to "" on completion, in
     * onCreate and in onDestroy.
     */
    private String loadingFilename;
    /**
     * Key of the saver in flight. startSaver skips a repeat save of the same key, and saver
     * replies for any other key are ignored. It is reset to "" after every matching reply.
     */
    private String savingFilename;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheManager.Listener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so maps registered here are shared by every instance of this service in the process
     * and stay registered after onDestroy. It is created lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs queued or downloading. It is set to null whenever it becomes empty, so callers go
     * through isPending instead of touching the set directly.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted toward the foreground state. Every decrement site clamps it at 0
     * and then saves changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * AudioCacheMap reports each deletion here. A success becomes a DELETED broadcast and a
     * failure becomes an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeletionListener deletionListener = (from, path, success) -> {
        if (success) {
            broadcastDeleted(from, path);
        } else {
            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts out holding items before any cache is selected. onCreate replaces it only if it is
     * null or AudioCacheMap.EMPTY, and then attaches statusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deletionListener);

    /**
     * Each change bumps lastChangeTime so the next saveIfChanged writes the map, broadcasts
     * STATUS_CHANGE with the status name and key, and forwards the change to the bound listener
     * when one is set.
     */
    private Listener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        intent.putExtra(BROADCAST_EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onCacheKeyStatusChanged(key, status);
        }
    };

    public AudioCacheService() {
    }

    /**
     * An empty or null key is ignored, and a null value removes the entry. A later put for the
     * same key replaces the earlier map.
     */
    public static void registerCacheMap(String key, AudioCacheMap value) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (value == null) {
            cacheMaps.remove(key);
        } else {
            cacheMaps.put(key, value);
        }
    }

    /**
     * Returns null for an empty key or when nothing has been registered yet, so callers must
     * handle a missing map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Skips the save when lastChangeTime is not later than lastSaveTime. Otherwise it saves the
     * current map under currentKey.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        startSaver(currentKey, cacheMap);
    }

    /**
     * apply() writes asynchronously, so an immediate read through another SharedPreferences
     * instance may not see the flag yet.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PREFERENCE_KEY_PREFIX_NOTFOUND + key, true);
        editor.apply();
    }

    /**
     * Only the key travels in the intent. The map is registered under that key first so the saver
     * can look it up in cacheMaps.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0 || map == null) {
            return;
        }
        // A save of this key is already running. The request is dropped rather than queued, so
        // changes made in the meantime wait for a later save.
        if (key.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(key, map);
        intent.putExtra(EXTRA_FILENAME, key);
        // Set before the start so that a reply arriving afterwards matches this key.
        savingFilename = key;
        // On Android O and later the system requires a service started this way to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If the key has no registered map, this installs a fresh map and starts loading it. Otherwise
     * it adopts the registered map and rewires its listeners to this service. With
     * mergeCurrentMap, items of the current map are merged into the adopted one before the
     * switch.
     */
    private void switchCache(String key, boolean mergeCurrentMap) {
        // A registered map means a loader or saver has already produced or kept a map for this
        // key.
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            // A new empty map becomes current right away, and the loader fills the cache
            // asynchronously. The loaded result is adopted in AudioCacheLoaderReceiver once
            // currentKey equals this key.
            cacheMap = new AudioCacheMap(deletionListener);
            cacheMap.listener = statusListener;
            registerCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            // The listeners are rewired so that status changes and deletions in the adopted map
            // reach this service rather than whoever held the map before.
            map.deletionListener = deletionListener;
            map.listener = statusListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (mergeCurrentMap && cacheMap != null &&
                    map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentKey is updated last, after the map swap. The loader reply test in
        // AudioCacheLoaderReceiver uses currentKey to accept the load.
        currentKey = key;
    }

    /**
     * For example, a status change at 1000 ms after a save recorded at 900 ms gives true. After a
     * SAVED reply sets lastSaveTime to 1200 ms, it gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is created lazily and reused. download clears its text for the foreground
     * notification, and progress replies rewrite its text and progress bar under the same
     * notification id.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given key, even if that key differs from currentKey.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * The set is recreated after being nulled, and adding a URI twice keeps a single entry.
     */
    private void addPending(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * A generic error with an empty file extra and no message, sent when a reply carries no
     * detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses a plain startService, unlike startSaver. A repeat request for the key already loading
     * is dropped, and a matching pendingKey is cleared because the load it waited for is now
     * running.
     */
    final void startLoader(String key) {
        if (key == null || key.length() <= 0 || key.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, key);
        loadingFilename = key;
        startService(intent);
        if (key.equals(pendingKey)) {
            pendingKey = "";
        }
    }

    /**
     * These delegates do nothing once onDestroy has set cacheMap to null.
     */
    public final void setDownloadProgress(String from, int percent) {
        if (cacheMap != null) {
            cacheMap.setDownloadProgress(from, percent);
        }
    }

    public final void setItemStatus(String from, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(from, status);
        }
    }

    /**
     * Sent when a finished download is recorded in the current map, and also after an updater
     * reply for another cache.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String from, boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(from, inCache);
        }
    }

    /**
     * Returns true when the URI is already pending or already cached on disk, or when a download
     * was started. Returns false on bad input, a missing map or a disabled cache. Only a download
     * that starts puts the service in the foreground and counts in activeDownloads.
     */
    public final boolean download(String from, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // Already queued or downloading.
        if (isPending(from)) {
            // This check comes before the map and input checks. A URI already queued therefore
            // returns true without a second download or another count in activeDownloads.
            return true;
        }
        if (cacheMap == null || from == null || from.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached item whose file still exists is reported as already present.
        // If the file is missing, the code falls through and downloads it again.
        if (!overwrite && cacheMap.isCached(from)) {
            String to = cacheMap.getPath(from);
            File file = new File(to);
            if (file.exists()) {
                cacheMap.setItemStatus(from, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(BROADCAST_EXTRA_FROM_URI, from);
                intent.putExtra(BROADCAST_EXTRA_TO_PATH, to);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // When caching is disabled nothing is queued, and the item status stays unchanged.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        // The notification starts with empty text. Progress replies later fill in the file name
        // and byte progress.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised before startForeground, and the reply handlers in
        // FileDownloaderReceiver lower it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setItemStatus(from, CacheItem.Status.QUEUED);
        //noinspection ResultOfMethodCallIgnored
        new File(cacheMap.getDirectory()).mkdirs();
        // A path is created for the URI and stored in the map. The intent then reads it back from
        // the map instead of using the local value.
        String to = cacheMap.createPath(from);
        cacheMap.setPath(from, to);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(from));
        intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // The current cache key goes with the request. FileDownloaderReceiver compares it with
        // currentKey to tell whether the reply belongs to this cache or to another one.
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentKey);
        intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // FileDownloader always gets false here. The overwrite argument only bypasses the
        // already-cached check above.
        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableMimeTypes);
        startService(intent);
        // The URI is added to the pending set after the downloader starts. Until a reply removes
        // it, repeat calls for it return early.
        addPending(from);
        return true;
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, from);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The optional message travels under BROADCAST_EXTRA_ERROR_MESSAGE and the URI under
     * BROADCAST_EXTRA_FILE.
     */
    final void broadcastErrorMessage(String from, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges a stored cache into the current one. The loader runs with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver then merges, deletes the stored file and marks the key not found,
     * so each key is merged at most once while its flag stays set. The key must not be null.
     */
    public final void loadAndMerge(String key) {
        if (key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        boolean notFound = prefs != null
                && prefs.getBoolean(PREFERENCE_KEY_PREFIX_NOTFOUND + key, false);
        // The current key is skipped because merging a cache into itself has nothing to add.
        if (!notFound &&
                !key.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Switches the active cache. The key must not be null.
     */
    public final void selectCache(String key) {
        if (key.length() <= 0) { return; }
        if (cacheMap != null) {
            if (key.equals(currentKey)) {
                return;
            }
            // On the first selection the items gathered so far are merged into the selected cache
            // rather than dropped.
            if (currentKey == null || currentKey.length() <= 0) {
                switchCache(key, true);
                return;
            }
            // Before leaving a selected cache, the current map is registered and saved under the
            // old key, so that a later switch back finds it through getCacheMap.
            registerCacheMap(currentKey, cacheMap);
            saveCache(currentKey);
        }
        // Also reached when cacheMap is null, in which case nothing is saved first.
        switchCache(key, false);
    }

    final boolean isPending(String from) {
        return pendingDownloads != null && from != null &&
                pendingDownloads.contains(from);
    }

    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply then sets
     * the status and lowers activeDownloads. Other states are left alone.
     */
    public final void cancelDownload(String from) {
        if (cacheMap == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.Status status = cacheMap.getStatus(from);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // cancel it:
            Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            // The cache key is sent with the cancel request, as in download.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
            startService(intent);
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is cached, including when the stored
     * path is empty; in that case nothing changes. Returns false otherwise.
     */
    public final boolean deleteItem(String from) {
        if (cacheMap == null || from == null || from.length() <= 0) {
            return false;
        }
        if (CachePreferences.isCacheEnabled() && cacheMap.isCached(from)) {
            String to = cacheMap.getPath(from);
            if (to != null && to.length() > 0) {
                File file = new File(to);
                if (file.exists()) {
                    // Deletion runs asynchronously, and the item's flags are reset only after the
                    // callback reports success. The true return therefore means the deletion has
                    // started, not that it has finished.
                    new FileDeleteTask(success -> {
                        if (success) {
                            cacheMap.setItemFlag(from, false);
                            cacheMap.setItemStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, to);
                        } else {
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                        }
                    }).execute(to);
                    return true;
                }
                // The file is already gone, so the item is marked not cached and READY straight
                // away, with no broadcast.
                cacheMap.setItemFlag(from, false);
                cacheMap.setItemStatus(from, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Gives CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String from) {
        return cacheMap != null ? cacheMap.getItem(from) : CacheItem.empty();
    }

    /**
     * Tests whether the map has an entry for the URI, which differs from isItemCached's cached
     * flag.
     */
    public final boolean isItemDownloaded(String from) {
        return cacheMap != null && cacheMap.contains(from);
    }

    public final boolean isItemCached(String from) {
        return cacheMap != null && cacheMap.isCached(from);
    }

    public final String getItemPath(String from) {
        return cacheMap != null ? cacheMap.getPath(from) : "";
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map's listener and the
     * four receivers. download and the broadcast helpers all use localBroadcastManager, so they
     * depend on this running first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, getString(
                    R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces AudioCacheMap.EMPTY so that listeners are not attached to that instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deletionListener);
        }
        cacheMap.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // After registering the saver receiver, savingFilename is reset so a save left over from
        // an earlier instance does not block new ones.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // loadingFilename is reset for the same reason as savingFilename.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before saveIfChanged. Any saver started here therefore
     * replies to no receiver of this instance, and lastSaveTime is not updated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the map may stay in the static registry and must not
        // call into a destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning START_NOT_STICKY means the system does not recreate the service on its own after
     * killing it. The intent must carry an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty key falls back to currentKey. If both are empty, startSaver
            // returns without saving.
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // recorded save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasUnsavedChanges())
            {
                saveCache(key);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // Uses the same fallback as the save branch, and startLoader ignores an empty result.
            startLoader(key);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The return value of download is ignored. Failures reach the UI only through the
            // broadcasts download sends.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Acts only on replies whose key equals savingFilename. Every outcome clears savingFilename so
     * the next save can start, and then starts any loader waiting in pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFilename)) {
                    // The save time is taken when the reply arrives, not when the save was
                    // requested.
                    lastSaveTime = System.currentTimeMillis();
                    Intent send = new Intent();
                    send.setAction(AudioCacheService.BROADCAST_SAVED);
                    send.addCategory(Intent.CATEGORY_DEFAULT);
                    send.putExtra(EXTRA_FILENAME, key);
                    localBroadcastManager.sendBroadcast(send);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads of currentKey and merge loads started by loadAndMerge. Only the plain
     * path clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Merge load: the loaded map is read from the registry, the current items are
                // merged into it, and it becomes the current map under currentKey. The stored file
                // for the merged key is then deleted, the key marked not found and dropped from
                // the registry.
                if (intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false)) {
                    if (key != null && key.length() > 0 &&
                            !key.equals(currentKey)) {
                        AudioCacheMap map = getCacheMap(key);
                        if (map != null) {
                            if (map != null) {
                                map.deletionListener = deletionListener;
                                map.listener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentKey, cacheMap);
                            }
                            // getFileStreamPath resolves the key as a file name in the app's
                            // private files directory.
                            File mapFile =
                                    getFileStreamPath(key);
                            String path = mapFile.getAbsolutePath();
                            if (mapFile.exists()) {
                                new FileDeleteTask(new AudioCacheServiceDeleteCallback(AudioCacheService.this, path))
                                        .execute(path);
                            }
                            markNotFound(AudioCacheService.this, key);
                            if (key != null && key.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(key);
                            }
                            // The merged map is newer than anything saved under currentKey, so the
                            // next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                } else if (key.equals(currentKey)) {
                    switchCache(key, true);
                    if (key.equals(pendingKey)) {
                        pendingKey = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key);
                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing file is marked not found so loadAndMerge does not try
                // that key again. For a plain load, it is reported as an error only if that key is
                // still loading.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge load are not broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                        (key != null && key.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. key is the cache the download was started for. Replies for
     * another cache are applied here only when the URI also exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra(
                    EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrentPlaylist = key != null && key.equals(currentKey);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() <= 0 ||
                        !forCurrentPlaylist && !cacheMap.contains(from)) {
                    return;
                }
                String to = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setItemStatus(from, CacheItem.Status.DOWNLOADING);
                // The URI is added to the pending set in case the download started elsewhere, so
                // later calls to download for it return early.
                addPending(from);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(
                        AudioCacheService.BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, from);
                downloadingIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, to);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    // Records the file as cached and downloaded. The status change also broadcasts
                    // STATUS_CHANGE and bumps lastChangeTime.
                    if (forCurrentPlaylist || cacheMap.contains(from))
                    {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setItemFlag(from, true);
                        cacheMap.setItemStatus(from, CacheItem.Status.DOWNLOADED);
                        // If the autoplay PendingIntent has been cancelled, it is ignored, and the
                        // download is still recorded.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent
                                    .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // For the current cache the download is always counted as one of
                        // activeDownloads. For another cache it counts only if its URI was pending
                        // here. For example, with two counted downloads, the first reply leaves 1
                        // and the foreground notification stays, while the second reaches 0, saves
                        // and removes the notification.
                        boolean wasPending = forCurrentPlaylist || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache key is also written into that cache
                    // file by AudioCacheUpdater. All of the reply's extras are forwarded, plus the
                    // key, the URI and the saved path.
                    if (!forCurrentPlaylist) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (key != null && key.length() > 0 && from.length() > 0 &&
                                to != null && to.length() > 0) {
                            // The download belongs to another cache file; update that file too.
                            Intent updaterIntent = new Intent(
                                    UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, key);
                            updaterIntent.putExtra(
                                    AudioCacheService.EXTRA_KEY, from);
                            updaterIntent.putExtra(
                                    AudioCacheService.EXTRA_PATH, to);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                // Progress only updates the foreground notification. The item's status and the UI
                // broadcasts are left unchanged.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() <= 0 ||
                        !forCurrentPlaylist && !cacheMap.contains(from)) {
                    return;
                }
                long bytesProgress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long bytesTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String filename = "";
                String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                if (to != null) {
                    // The file name is whatever follows the last slash, or the last backslash if
                    // there is no slash. For example, "/dir/a.mp3" gives "a.mp3", and a path with
                    // neither separator is shown whole.
                    int filenameIndex = to.lastIndexOf('/');
                    if (filenameIndex < 0) {
                        filenameIndex = to.lastIndexOf('\\');
                    }
                    if (filenameIndex >= 0) {
                        filenameIndex += 1;
                        filename = to.substring(filenameIndex);
                    } else {
                        filename = to;
                    }
                }
                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) bytesTotal, (int) bytesProgress, false);
                Notification notification = builder.build();
                // Using the same id as startForeground replaces the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() <= 0 ||
                        !forCurrentPlaylist && !cacheMap.contains(from)) {
                    return;
                }
                // Besides the STATUS_CHANGE that setItemStatus triggers, no specific broadcast is
                // sent for a cancellation.
                cacheMap.setItemStatus(from, CacheItem.Status.CANCELLED);
                boolean wasPending = forCurrentPlaylist || isPending(from);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() <= 0 ||
                        !forCurrentPlaylist && !cacheMap.contains(from)) {
                    return;
                }
                // The downloader's message is forwarded when present, and a generic error is sent
                // otherwise.
                cacheMap.setItemStatus(from, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra(
                        BROADCAST_EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(from, errorMessage);
                } else {
                    broadcastError();
                }

                boolean wasPending = forCurrentPlaylist || isPending(from);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater after it records a download in another cache file.
     * Only URIs still pending here affect the pending set and activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action))
            {
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from == null || from.length() <= 0) {
                    return;
                }
                String to = intent.getStringExtra(EXTRA_PATH);
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent
                            .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only a pending URI also lowers
                // activeDownloads and may end the foreground state.
                boolean wasPending = isPending(from);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, to);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(from, to);
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled or failed updates for URIs that are not pending are ignored entirely,
                // and neither case sends a UI broadcast.
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from == null || from.length() <= 0 || !isPending(from)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from == null || from.length() <= 0 || !isPending(from)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
