/*
 * Tests AudioService through onStartCommand intents and its public methods, reading back the local
 * broadcasts it sends. setUp makes Robolectric's MediaPlayer give any source 1000 ms and log it,
 * has binding to AudioCacheService return a ServiceBinder around a real instance, then creates
 * AudioService and idles the main looper. command() clears what was received, sends an action with
 * an optional track index and idles; finishTrack() moves the clock past one track. states() and
 * extra() pull the state names and single extras from the broadcasts kept since the last clear.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService driven by intents, with Robolectric's MediaPlayer giving each track 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.dalvito.daddyyankeenewsongs.broadcast.";
    private static final String EXTRA = "com.dalvito.daddyyankeenewsongs.extra.";

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Every source the media player was asked to open, in order.
     */
    private final List<DataSource> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            // 1000 ms long with no preparation delay, so preparing completes at once when the
            // looper idles.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // The screens run the cache service; AudioService finds it running.
        Application context = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to AudioCacheService's component gets this cache instance, so the test can set
        // up its map before playback.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), new ServiceBinder<>(cache));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Runs whatever onCreate posted to the main looper before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Called directly because no controller is kept for the service.
        service.onDestroy();
    }

    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "T" + i, null, AudioItem.StreamInfo.REMOTE));
        }
        // The id matches the one the load-on-demand test sends, so its loaded playlist is taken as
        // the one asked for.
        return new Playlist("com.dalvito.daddyyankeenewsongs.Audio409741", "Audio409741/playlist", items);
    }

    private void command(String action, int index) {
        received.clear();
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra at all.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        received.clear();
        // 1100 ms passes the 1000 ms track length, so the completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private String extra(String action, String extra) {
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                // String.valueOf lets int extras compare as text, for example 400 as "400"; an
                // absent extra yields "null", and an absent broadcast null.
                return String.valueOf(intent.getExtras().get(EXTRA + extra));
            }
        }
        return null;
    }

    @Test
    public void playsPausesSeeksAndStops() {
        service.setPlaylist(playlist(3));
        // Index 1 of three remote tracks: Preparing then Playing, streaming, with the provider's
        // 1000 ms duration.
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("T1", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("http://127.0.0.1/1.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());

        command(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        // Seeking while paused broadcasts the new position.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("400", extra("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(400, service.getPosition());
        // Playing the same index again only resumes: one Playing and no Preparing, so the track is
        // not reopened.
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());

        command(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        // After stop there is no track and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void opensTheCachesCopyOfARemoteFileAndLocalFiles() throws IOException {
        File directory = new File(cache.cacheMap.getDirectory());
        directory.mkdirs();
        File copy = File.createTempFile("copy", ".mp3", directory);
        File local = File.createTempFile("local", ".mp3");
        // The cache map stores only the copy's name; the service must open it inside the cache
        // directory instead of streaming the remote uri.
        cache.cacheMap.setPath("http://127.0.0.1/0.mp3", copy.getName());
        cache.setItemFlag("http://127.0.0.1/0.mp3", true);
        Playlist playlist = playlist(2);
        playlist.getItem(1).uri = local.getPath();
        playlist.getItem(1).streamInfo = AudioItem.StreamInfo.FILE;
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        assertFalse(service.isStreaming());
        command(service.getNextAction(), -1);
        // Opened exactly twice: the cached copy for item 0, then the local path for item 1.
        assertEquals(Arrays.asList(DataSource.toDataSource(copy.getPath()), DataSource.toDataSource(local.getPath())), opened);
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        service.setPlaylist(playlist(3));
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("T1", service.getTrackTitle());
        command(service.getPrevAction(), -1);
        // Each command clears received, so the empty list below is for the second prev only: at
        // the first track it broadcasts no state change.
        command(service.getPrevAction(), -1);
        assertEquals("T0", service.getTrackTitle());
        assertTrue(states().isEmpty());
    }

    @Test
    public void followsRepeatWhenATrackEnds() {
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        finishTrack();
        // With the default repeat mode, finishing the last of two tracks stops playback.
        assertEquals(Arrays.asList("Stopped"), states());

        // Set on the playlist object itself, which the service holds, so it applies without a
        // service call.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        command(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The current track is the last one, so ALL_TRACKS wraps to index 0 and prepares it.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void followsShuffleWhenTracksEnd() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 2);
        List<String> played = new ArrayList<>();
        // Ends only when the service stops; each title is recorded before its track is finished.
        while (service.isPlaying()) {
            played.add(service.getTrackTitle());
            finishTrack();
        }
        assertEquals("T2", played.get(0));
        assertEquals(new HashSet<>(Arrays.asList("T0", "T1", "T2", "T3", "T4")), new HashSet<>(played));
        // Five distinct titles over five plays, starting at T2, means each track played exactly
        // once before shuffle stopped.
        assertEquals(5, played.size());
    }

    @Test
    public void reportsATrackThatCannotOpen() {
        // Opening track 0 then throws, which must reach the ERROR broadcast and leave the service
        // stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/0.mp3"), new IOException("gone"));
        service.setPlaylist(playlist(1));
        command(service.getPlayAction(), 0);
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("gone"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsAnotherScreensTrackOnceItsManagerLoadsThePlaylist() {
        Application context = RuntimeEnvironment.getApplication();
        Intent load = new Intent(context, Audio409741_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", "com.dalvito.daddyyankeenewsongs.Audio409741");
        play.putExtra(EXTRA + "TITLE", "T2");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Cleared so the next started service can only come from this play request.
        shadowOf(context).clearStartedServices();
        service.onStartCommand(play, 0, 1);
        // The playlist is not loaded yet, so the service sends the load PendingIntent, starting
        // the playlist manager.
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());

        // Once the matching playlist arrives, the pending play of index 2 goes ahead.
        AudioService.onPlaylistLoaded(playlist(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("T2", service.getTrackTitle());
    }
}
