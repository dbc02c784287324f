/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as a local broadcast and as a status persisted to shared preferences. onHandleIntent
 * dispatches by action: LOAD reads a file through Playlist.PlaylistFile and may reject it as
 * stale; EXPAND builds a new playlist from the static currentPlaylist plus four string-array
 * resources through Playlist.PlaylistExpander and can then save it; SAVE writes currentPlaylist
 * out. EXPAND and SAVE only work after a LOAD or setCurrentPlaylist has set currentPlaylist.
 * CANCEL is caught in onStartCommand on the main thread, which flags the service and cancels the
 * active loader or expander while the worker may still be busy. Static helpers read the persisted
 * status so other components can query progress without touching the service instance.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time, in arrival order, on one worker thread, so a LOAD followed by
 * EXPAND runs strictly in sequence.
 */
public class Audio409748_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.SAVE";

    public static final String PARAM_FILENAME = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME";

    /**
     * Milliseconds; zero or a negative value turns the age check off, while a LOAD intent without
     * this extra gets one day.
     */
    public static final String PARAM_MAX_AGE = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_FILES_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.ERROR";
    public static final String PARAM_STATUS = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS";
    public static final String PARAM_PLAYLIST_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Preferences file whose PREF_STATUS key holds a PlaylistStatus name, written by setStatus and
     * read back by readStatus.
     */
    public static final String PLAYLIST_PREFERENCES = "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    
    /**
     * Static, so it outlives each service instance; set after a successful load or expand and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not reset anywhere here, so later LOAD and EXPAND intents handled by the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Every broadcast goes through this, so receivers must register with LocalBroadcastManager in
     * the same process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio409748_PlaylistManager() {
        super("Audio409748_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which disables the staleness check, unlike a LOAD intent that leaves
     * the extra out.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio409748_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. In each case
     * except cancel, the reason is kept in the saved status for the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Taken before load() so the time spent reading does not count toward the file's
                // age.
                long loadTime = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A cancelled, not aborted, load sets no status here; the caller notices it
                // through fileLoader.isCancelled().
                if (! (fileLoader.isCancelled() || fileLoader.isAborted()) ) {

                    // Example: a max age of 86,400,000 and a file stamped 90,000,000 ms before
                    // loadTime gives an age above the limit, so it is STALE; a timestamp after
                    // loadTime gives a negative age, which is STALE too.
                    long playlistAge = loadTime - fileLoader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        // Don't load the playlist if older than the maximum age
                        if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                            // Returning here skips the errorStatus check below, so STALE stays as
                            // the persisted status.
                            return playlist;
                        }
                    }

                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The listener is told before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (fileLoader.isAborted()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // UNKNOWN serves as the marker for "no failure", so a successful load keeps the FRESH or
        // STALE status set above.
        if (errorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; the value persists across runs, so it can
     * describe a previous session. Enum.valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String savedStatus = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants; the PARAM_ extra keys use a different prefix
     * and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.";
    }

    /**
     * Replaces what a later EXPAND or SAVE intent will operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio409748_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, null filename or empty filename is rejected with ERROR_SAVING before
        // any file access.
        if ( (playlist == null) || (filename == null) ||  "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is persisted before writing; onDestroy skips cancelling the loader while status
        // is SAVING, so a running save is left alone.
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onStartCommand and onDestroy can reach the loader while it
        // saves.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader != null) {
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together; commit() writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * PARAM_STATUS comes from the status field, so callers set the failure status before calling;
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers judge by the persisted status alone, not by whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

     static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load, or a save not marked SAVING, is marked CANCELLED when the service is destroyed.
        if ( (status != PlaylistStatus.SAVING) && (fileLoader != null) &&
             ((fileLoader.isLoading() || (fileLoader.isSaving()))) ) {
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Only an expander still pending or running is cancelled; a finished one is left as is.
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // When the extra is missing, the maximum age defaults to a day. Any positive value
                // makes older files load as STALE.
                long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // The LOADING status just written is overwritten with ERROR_LOADING before any
                // file access.
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, so a cancel arriving during the load discards
                // its result.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Catches a loader cancelled through its state without the flag, such as from
                // onDestroy; an expander kept from an earlier cancelled EXPAND also counts.
                if ( ((fileLoader != null) && fileLoader.isCancelled()) ||
                     ((expander != null) && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist stored, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field; with none set, EXPAND ends with ERROR_EXPANDING
                // and an error broadcast carrying no ids.
                Playlist collectionPlaylist = currentPlaylist;
                if (collectionPlaylist != null) {

                    final String collectionId = collectionPlaylist.id;

                    // Missing extras leave 0, which is not a valid resource id, so getStringArray
                    // below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                                                 intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this intent ran stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collectionPlaylist.id);
                        return;
                    }
                    else if (collectionPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(collectionPlaylist.id, collectionPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The collection's metadata is copied onto the expander before
                                // expand() runs.
                                expander.description = collectionPlaylist.description;
                                expander.category = collectionPlaylist.category;
                                expander.author = collectionPlaylist.author;
                                expander.imageUrl = collectionPlaylist.imageUrl;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }

                    }

                    // A cancel from onStartCommand or onDestroy during expansion discards the
                    // built playlist.
                    if ( (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collectionId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is persisted first; a following save then moves the status on
                        // to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The listener, the broadcast and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collectionId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Works on whatever currentPlaylist holds; when it is null, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so
     * CANCEL takes effect while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy; the CANCEL intent is still
                // passed to super and queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
