/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in the status
 * field and also in private shared preferences, so the static readStatus helpers can answer from
 * any context without a service instance. A successful load or expansion replaces the static
 * currentPlaylist, and later expand and save requests read it, so an expand needs a prior load or
 * setCurrentPlaylist. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the service, the loader and the expander while a request may still be running.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio409741_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and from which readStatus parses it back.
     */
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    private static final String LOAD_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.CANCEL";
    private static final String ERROR_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String FILENAME_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RESOURCE_ID_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESOURCE_ID_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_ID_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_ID_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_INTENT_EXTRA_KEY = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only when a load intent lacks the max-age extra: 24 h × 60 min × 60 s × 1000 ms =
     * 86,400,000 ms; createLoadIntent always supplies 0, which skips the age check.
     */
    private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives the
     * service between requests.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read or flag them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand, so for the rest of this instance every LOAD ends
     * as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio409741_PlaylistManager() {
        super("Audio409741_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 accepts a cached file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio409741_PlaylistManager.class);
        intent.putExtra(FILENAME_INTENT_EXTRA_KEY, file);
        intent.putExtra(MAX_AGE_INTENT_EXTRA_KEY, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing, unreadable, aborted or
     * cancelled; every null case except cancellation sets a status that onHandleIntent then sends
     * in its broadcast.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the file is read, so the time spent reading does not
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, file);
                if (!playlistLoader.isCancelled() && !playlistLoader.isAborted()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000, so the status is STALE and null is returned; a
                    // timestamp later than now gives a negative age, which is also STALE.
                    long age = now - playlistLoader.timestamp;
                    // A max age of zero or less accepts a cached file of any age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and sends
                    // the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null without setting a status, and onHandleIntent
                // reports it as cancelled; a failed one is a load error.
                if (playlistLoader.isAborted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings == null) {
            return status;
        }
        if (!settings.contains(STATUS_PREFERENCE_KEY)) {
            return status;
        }
        return PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action and broadcast name above begins with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty name, with ERROR_SAVING and an error broadcast;
     * otherwise writes the file and broadcasts PLAYLIST_SAVED with the name, or sends ERROR_SAVING
     * if an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reassigning playlistLoader lets onDestroy see this PlaylistFile, but while the status is
        // SAVING, onDestroy does not cancel it.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, file);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(FILENAME_INTENT_EXTRA_KEY, file);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes its status extra from the status field, so every caller calls setStatus first; the
     * file and ID extras are added only when they are non-null.
     */
    private void broadcastError(String file, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_INTENT_EXTRA_KEY, status.name());
        if (file != null) {
            intent.putExtra(FILENAME_INTENT_EXTRA_KEY, file);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_INTENT_EXTRA_KEY, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not the field, so other components can call it without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is cancelled unless the status is SAVING, so a running save
        // is left to finish; a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_INTENT_EXTRA_KEY);
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_INTENT_EXTRA_KEY, MAX_AGE_DEFAULT_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any one of the three cancel signals (the service flag, the loader or the
                // expander) turns the result into CANCELLED_LOADING, even when a playlist was
                // read.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED_ACTION);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra(FILENAME_INTENT_EXTRA_KEY, filename);
                        loaded.putExtra(PLAYLIST_ID_INTENT_EXTRA_KEY, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                        return;
                    }
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                    notLoaded.putExtra(STATUS_INTENT_EXTRA_KEY, status.name());
                    notLoaded.putExtra(FILENAME_INTENT_EXTRA_KEY, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the shared playlist once, so the whole expansion works on the same object even
            // if currentPlaylist changes meanwhile.
            Playlist current = currentPlaylist;
            if (current != null) {
                String playlistID = current.id;
                boolean save = false;
                // Callers must pass all four array resource IDs; a missing extra reads as 0, which
                // is not a valid resource ID for getStringArray.
                int filesResourceID = intent.getIntExtra(FILES_RESOURCE_ID_INTENT_EXTRA_KEY, 0);
                int titlesResourceID = intent.getIntExtra(TITLES_RESOURCE_ID_INTENT_EXTRA_KEY, 0);
                int descriptionsResourceID = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_INTENT_EXTRA_KEY, 0);
                int trackTypesResourceID = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_INTENT_EXTRA_KEY, 0);
                String filename = intent.getStringExtra(FILENAME_INTENT_EXTRA_KEY);
                // A null filename still sets save to true here. savePlaylist then rejects it and
                // reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(SAVE_INTENT_EXTRA_KEY, false)) {
                    save = true;
                }
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the current playlist's ID and name and copies its
                        // title, author, description and image URL, so the expanded playlist keeps
                        // that metadata.
                        playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResourceID);
                            String[] titles = resources.getStringArray(titlesResourceID);
                            String[] descriptions = resources.getStringArray(descriptionsResourceID);
                            String[] types = resources.getStringArray(trackTypesResourceID);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.title = current.title;
                            expander.author = current.author;
                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            playlist = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives while expanding still ends as CANCELLED_EXPANDING, even if
                // build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist; currentPlaylist is switched to it after this
                    // call.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expanded = new Intent();
                    expanded.setAction(PLAYLIST_EXPANDED_ACTION);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expanded.putExtra(PLAYLIST_ID_INTENT_EXTRA_KEY, playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                    // The save runs after the expanded broadcast, so the last stored status
                    // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
                return;
            }
            // Reached when no playlist has been loaded or set, since there is nothing to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_INTENT_EXTRA_KEY));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
