/*
 * Plays the current playlist through one MediaPlayer at a time, driven by PLAY, PAUSE, STOP, PREV
 * and NEXT intents in onStartCommand. play() opens the track's source (asset, cached copy, file or
 * URL) and calls prepareAsync; onPrepared starts it, and onCompletion asks the playlist to
 * advance. Each state change is copied into the held playlist's playerState and sent as a local
 * broadcast, as are track changes, now-playing text and errors. A PLAY for a playlist not yet held
 * sends that playlist's load intent and waits; the static instance lets manager threads hand the
 * playlist back through offer(), which runs on the main thread.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with one MediaPlayer: bundled assets under the playlist's folder,
 * local files, the cache's copy of a remote file when it has one, remote files and live streams.
 * Screens bind to it through ServiceBinder and drive it with intents; it reports by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped follows a release of the player; Preparing lasts from prepareAsync until onPrepared
     * starts playback.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.dalvito.daddyyankeenewsongs.audio.action.PLAY";
    static final String ACTION_START = "com.dalvito.daddyyankeenewsongs.audio.action.START";
    static final String ACTION_PAUSE = "com.dalvito.daddyyankeenewsongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.dalvito.daddyyankeenewsongs.audio.action.STOP";
    static final String ACTION_PREV = "com.dalvito.daddyyankeenewsongs.audio.action.PREV";
    static final String ACTION_NEXT = "com.dalvito.daddyyankeenewsongs.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.dalvito.daddyyankeenewsongs.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.dalvito.daddyyankeenewsongs.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.dalvito.daddyyankeenewsongs.broadcast.ERROR";
    static final String EXTRA_STATE = "com.dalvito.daddyyankeenewsongs.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.dalvito.daddyyankeenewsongs.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvito.daddyyankeenewsongs.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.dalvito.daddyyankeenewsongs.extra.ERROR_MESSAGE";

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds; 0 is its beginning. */
    public int resumePosition;
    /**
     * Set by a PLAY that waits for another playlist; offer() plays the waiting track only while it
     * is true.
     */
    private boolean autoStart;
    /**
     * Id of the playlist a PLAY waits for; offer() clears it once it takes that playlist, so a
     * second offer of the same playlist does not restart playback.
     */
    private String pendingPlaylistId;
    /**
     * The waiting track's index, never below 0.
     */
    private int pendingIndex;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only while the open track is read over the network with no cached copy.
     */
    private boolean streaming;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Null until the cache connection fires and again after a disconnect; cachedPath then treats
     * every track as having no copy.
     */
    private AudioCacheService cacheService;
    /** Follows the cache service while something else runs it; it holds the offline copies. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Reaches the cache service through the object its ServiceBinder holds, so its methods
            // are called directly.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public static void onPlaylistLoaded(Playlist loaded) {
        offer(loaded);
    }

    /** Gets the playlist as its manager expanded it. */
    public static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    /**
     * A manager thread hands over a playlist. The service takes it when a PLAY intent waits for
     * this playlist (see onStartCommand) and it holds the waiting track, which then plays.
     */
    private static void offer(final Playlist offered) {
        // The instance is read once, so the posted runnable acts on the same service even if
        // instance changes before it runs.
        final AudioService service = instance;
        if (service == null || offered == null) {
            return;
        }
        // Manager threads call this, so the work is posted to the main handler, where all the
        // player state is changed.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: a PLAY for playlist "b" at index 3 stores "b" and 3; an offer of "a" is
                // ignored, and an offer of "b" in which index 3 is playable clears the id, takes
                // "b" and plays track 3.
                if (service.autoStart && offered.id != null && offered.id.equals(service.pendingPlaylistId)
                        && offered.isPlayable(service.pendingIndex)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(offered);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so offer() can reach this service as soon as it exists.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Flag 0 binds without creating the cache service, so the connection only fires while
        // something else runs it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer service's registration is kept.
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // With no index extra, the current track is used, or track 0 when no playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 : playlist.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Playback is deferred only when the intent names a playlist, carries its load intent
            // and that playlist is not the one held; otherwise the held playlist plays.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's playlist: its manager loads it and offer() plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = Math.max(index, 0);
                autoStart = true;
                // The title is shown at once while the playlist loads.
                sendNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    // Starts the load; the track plays only when that playlist comes back through
                    // offer().
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(e.toString());
                }
            } else if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a preparing one is left to start once it is prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When the playlist cannot move, the track and state stay as they are.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        }
        // The system does not restart the service by itself after it is killed.
        return START_NOT_STICKY;
    }

    /** After next or previous: plays the new current track unless stopped. */
    private void changeTrack() {
        // While stopped, only the current index moves; screens are told so they can mark the new
        // row.
        if (state == PlayerState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    /** Opens and prepares the playlist's track at index; it starts once prepared. */
    private void play(int index) {
        // A negative index is read as 0: index -1 checks and plays track 0. An unplayable index
        // stops playback.
        if (playlist == null || !playlist.isPlayable(index < 0 ? 0 : index)) {
            stop();
            return;
        }
        index = index < 0 ? 0 : index;
        // The index is set before opening, so the new row is current even when opening fails.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released before the new one is made; its late callbacks then fail the
        // mp != player checks.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; with no folder the
                // uri is opened as given.
                String name = folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource returns.
                descriptor.close();
            } else {
                // A remote file plays from its cached copy when one exists; a file or live track
                // has no copy.
                String path = currentItem.isDownloadable() ? cachedPath(currentItem.uri) : null;
                // A remote file with a cached copy counts as local, so isStreaming reports false
                // for it.
                streaming = path == null && currentItem.isStream();
                player.setDataSource(path == null ? currentItem.uri : path);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
            sendError(e.toString());
            return;
        }
        // The broadcasts go out before prepareAsync, so screens see Preparing and the new track
        // before onPrepared can set Playing.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText(getTrackTitle());
        player.prepareAsync();
    }

    /** The cache's copy of a remote file, or null when it has none on disk. */
    private String cachedPath(String uri) {
        // A copy is used only when the cache service is bound, marks the track cached, and the
        // file still exists; otherwise the track streams again.
        if (cacheService == null || !cacheService.isItemCached(uri)) {
            return null;
        }
        String path = cacheService.getItemPath(uri);
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp != player) {
            return;
        }
        // Example: seekTo(30000) while stopped makes the next prepared track start at 30 s, then
        // resets to 0 so later tracks start at their beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist decides the next track for a finished one; when it cannot advance, playback
        // stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            stop();
            sendError(getString(R.string.error_playing_track, currentItem == null ? "" : getTrackTitle()));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        streaming = false;
        // The broadcast goes out only on a real change, so repeated stops send nothing.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its rows can show the state without binding to this
            // service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Each state broadcast carries the ordinal of PlayerType.STREAM as the player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; what plays now goes on until a PLAY intent picks a track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state so its rows show it at once; currentItem
            // and the player are left as they are.
            playlist.playerState = state;
        }
    }

    /** Whether a PLAY that waits for its playlist starts when the playlist arrives. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is open (preparing, playing or paused). */
    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the track has no title.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The open track comes over the network rather than from a file on the device. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** Milliseconds into the open track, or -1 when none is ready. */
    public int getPosition() {
        // Only a playing or paused track is read; while preparing or stopped there is no ready
        // player, so -1 is returned.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The open track's length in milliseconds, or -1 when unknown (not ready, or live). */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** Moves within the open track, or sets where the next track starts. */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        } else {
            // With no ready track the position is kept for onPrepared, which seeks there once and
            // then resets it.
            resumePosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist held, repeat reads as OFF and the set below is ignored.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
