/*
 * Runs four playlist manager services through the same EXPAND, LOAD, SAVE and CANCEL intents,
 * where each manager differs only in the prefix of its actions, broadcasts, storage key and file
 * names. Each manager is subclassed so that getResources answers ids 1 to 4 with test arrays, and
 * the intents point at those ids through their extras. A local HttpServer serves a two-episode RSS
 * feed, and one local receiver records every broadcast of all four prefixes. The handle method
 * calls onHandleIntent directly on the test thread and then drains the main looper, while the call
 * method reaches the managers' static playlist accessors by reflection.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The four playlist managers, each run through the same intents under its own prefix. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * One extra-key prefix is used for all four managers, while actions and broadcasts carry each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.";
    /**
     * The first item has a description and the second has none, so an expanded playlist gains two
     * episodes whose enclosure URLs become their uris.
     */
    private static final String FEED = "<rss><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item></channel></rss>";

    /** The managers, with resources that hold the test's arrays (ids 1 to 4). */
    public static class M1 extends Audio409741_PlaylistManager {
        /**
         * The base resources are wrapped on each call, which keeps their assets, metrics and
         * configuration while replacing only the arrays that the intents' extras name.
         */
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M8 extends Audio409748_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M3 extends Audio253226_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }
    public static class M2 extends Audio273850_PlaylistManager {
        @Override public Resources getResources() { return arrays(super.getResources()); }
    }

    /**
     * MANAGERS and PREFIXES are parallel arrays: index m selects both a subclass and the prefix of
     * its intents, for example index 1 pairs M8 with Audio409748.
     */
    private static final Class<?>[] MANAGERS = {M1.class, M8.class, M3.class, M2.class};
    private static final String[] PREFIXES = {"Audio409741", "Audio409748", "Audio253226", "Audio273850"};
    /**
     * This field is static because arrays() is static and reads it on every getStringArray call,
     * so a reassignment, as in the error test, takes effect at the next lookup; setUp sets it
     * again before each test.
     */
    private static String feedUrl;

    private HttpServer server;
    /**
     * Holds the broadcasts in the order they are delivered; handle clears it before each intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * Ids 1 to 4 are parallel arrays of files, titles, descriptions and track types, with one
     * entry each for a bundled asset, the feed and a live stream; every other id falls through to
     * the real resources.
     */
    static Resources arrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                switch (id) {
                    case 1: return new String[] {"tone.ogg", feedUrl, "http://127.0.0.1/live"};
                    case 2: return new String[] {"Tone", "Feed", "Live"};
                    case 3: return new String[] {"A tone", "", "On air"};
                    case 4: return new String[] {"asset", "podcast", "live"};
                    default: return super.getStringArray(id);
                }
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so feedUrl is built after binding from the
        // actual port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /feed.xml has a context, so a request for any other path, such as /gone.xml in the
        // error test, receives the server's 404.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // The filter covers all five broadcast names for every prefix, so one receiver hears
        // whichever manager is under test.
        IntentFilter filter = new IntentFilter();
        for (String prefix : PREFIXES) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.dalvito.daddyyankeenewsongs." + prefix + ".PlaylistManager.broadcast." + name);
            }
        }
        // Every category on a broadcast must appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why handle idles that
        // looper before reading received.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance's list from collecting broadcasts sent in later tests.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    private IntentService manager(int m) {
        // buildService calls onCreate but never onStartCommand, so no intent reaches the worker
        // thread; handle feeds the intents instead.
        return (IntentService) Robolectric.buildService(MANAGERS[m].asSubclass(IntentService.class)).create().get();
    }

    /**
     * The file argument may be null or empty, which the error test uses to force load and save
     * failures.
     */
    private static Intent intent(int m, String action, String file) {
        Intent intent = new Intent("com.dalvito.daddyyankeenewsongs." + PREFIXES[m] + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        // With saving after expanding switched on, an EXPAND is expected to broadcast
        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Runs one intent on the manager as its worker thread would, then delivers the broadcasts. */
    private Intent handle(IntentService service, Intent intent) throws Exception {
        // Clearing first makes the returned intent the first broadcast produced by this call only.
        received.clear();
        // The test subclasses override only getResources, and getDeclaredMethod does not search
        // superclasses, so the lookup goes to the real manager class.
        java.lang.reflect.Method onHandleIntent = service.getClass().getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // The intent runs synchronously on the test thread; idling afterwards delivers the
        // broadcasts it queued.
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(0);
    }

    private static Object call(int m, String method, Object... args) throws Exception {
        // Matches by name only and takes the first declared method with that name, then invokes it
        // with a null receiver, so the target must be static.
        for (java.lang.reflect.Method each : MANAGERS[m].getSuperclass().getDeclaredMethods()) {
            if (each.getName().equals(method)) {
                each.setAccessible(true);
                return each.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Builds an unexpanded playlist whose id and storage key carry the manager's prefix; EXPAND is
     * expected to turn it into the four-track list.
     */
    private static Playlist source(int m) {
        Playlist.Expander expander = new Playlist.Expander(RuntimeEnvironment.getApplication());
        expander.storageKey = PREFIXES[m] + "/playlist";
        expander.playlistId = "com.dalvito.daddyyankeenewsongs." + PREFIXES[m];
        return expander.build();
    }

    private static String broadcast(int m, String name) {
        return "com.dalvito.daddyyankeenewsongs." + PREFIXES[m] + ".PlaylistManager.broadcast." + name;
    }

    @Test
    public void expandsSavesAndLoadsBackWhenFresh() throws Exception {
        for (int m = 0; m < MANAGERS.length; m++) {
            IntentService service = manager(m);
            String file = PREFIXES[m] + "_playlist.json";
            call(m, "setCurrentPlaylist", source(m));
            handle(service, intent(m, "EXPAND", file));
            assertEquals(broadcast(m, "PLAYLIST_EXPANDED"), received.get(0).getAction());
            assertEquals(broadcast(m, "PLAYLIST_SAVED"), received.get(1).getAction());
            Playlist expanded = (Playlist) call(m, "getCurrentPlaylist");
            // The expected count is 1 + 2 + 1 = 4: the asset, the feed's two episodes and the live
            // stream, so index 1 is episode One and index 2 is episode Two.
            assertEquals(4, expanded.size());
            assertEquals("http://127.0.0.1/1.mp3", expanded.getItem(1).uri);
            assertEquals("Two", expanded.getItem(2).title);
            // The expected folder is the prefix, which is the part of the storage key before
            // "/playlist".
            assertEquals(PREFIXES[m], expanded.folder);

            // The cast to Object passes one null argument; a bare null would be taken as the
            // varargs array itself. Clearing the playlist makes LOAD rebuild it from the file just
            // saved.
            call(m, "setCurrentPlaylist", (Object) null);
            Intent loaded = handle(service, intent(m, "LOAD", file));
            assertEquals(broadcast(m, "PLAYLIST_LOADED"), loaded.getAction());
            Playlist playlist = (Playlist) call(m, "getCurrentPlaylist");
            // Equal items alone are not enough; isSameAs also has to hold for the reloaded
            // playlist.
            assertTrue(playlist.hasSameItems(expanded));
            assertTrue(playlist.isSameAs(expanded));
        }
    }

    @Test
    public void anExpandPlaysTheExpandedTrackThatAWaitingPlayAskedFor() throws Exception {
        // The device binds the real AudioService and is closed after all four managers have run.
        try (TestDevice device = new TestDevice()) {
            for (int m = 0; m < MANAGERS.length; m++) {
                IntentService service = manager(m);
                call(m, "setCurrentPlaylist", source(m));
                // The second track, once the feed is expanded, is its first episode
                device.audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                        .putExtra(AudioService.EXTRA_PLAYLIST_ID, source(m).id).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(service, m, intent(m, "LOAD", "none.json").setClass(service, MANAGERS[m]), PendingIntent.FLAG_IMMUTABLE)), 0, m);
                // A play request for track 1 of this playlist id is already waiting; once EXPAND
                // produces the matching playlist, index 1 is the feed's first episode, so "One" is
                // expected as the current item.
                handle(service, intent(m, "EXPAND", PREFIXES[m] + "_playlist.json"));
                assertEquals("One", device.audio.getCurrentItem().title);
            }
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // The timestamp is 2 × 86,400,000 ms, which is 48 hours in the past, and the managers
            // are expected to report that file as STALE.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
                    + ",\"id\":\"x\",\"source\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}").getBytes("UTF-8"));
        }
        for (int m = 0; m < MANAGERS.length; m++) {
            IntentService service = manager(m);
            Intent stale = handle(service, intent(m, "LOAD", "old.json"));
            // Both the stale file and the missing file broadcast PLAYLIST_NOT_LOADED, not ERROR,
            // and the STATUS extra tells the two cases apart.
            assertEquals(broadcast(m, "PLAYLIST_NOT_LOADED"), stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            Intent missing = handle(service, intent(m, "LOAD", "none.json"));
            assertEquals(broadcast(m, "PLAYLIST_NOT_LOADED"), missing.getAction());
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void errorsAreReportedWithTheirStatus() throws Exception {
        for (int m = 0; m < MANAGERS.length; m++) {
            IntentService service = manager(m);
            call(m, "setCurrentPlaylist", source(m));
            // /gone.xml has no server context and so answers 404, which makes the feed track fail
            // to expand.
            feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.xml";
            Intent expandError = handle(service, intent(m, "EXPAND", "e.json"));
            assertEquals(broadcast(m, "ERROR"), expandError.getAction());
            assertEquals("ERROR_EXPANDING", expandError.getStringExtra(EXTRA + "STATUS"));
            // An empty file name is expected to give ERROR_LOADING, unlike a missing file, which
            // gives NOT_FOUND.
            Intent loadError = handle(service, intent(m, "LOAD", ""));
            assertEquals("ERROR_LOADING", loadError.getStringExtra(EXTRA + "STATUS"));
            Intent saveError = handle(service, intent(m, "SAVE", null));
            assertEquals("ERROR_SAVING", saveError.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheManager() throws Exception {
        for (int m = 0; m < MANAGERS.length; m++) {
            IntentService service = manager(m);
            call(m, "setCurrentPlaylist", source(m));
            // CANCEL goes through onStartCommand, not handle, so the service is expected to call
            // stopSelf, and an EXPAND handled afterwards reports CANCELLED_EXPANDING.
            service.onStartCommand(intent(m, "CANCEL", null), 0, 1);
            assertTrue(shadowOf(service).isStoppedBySelf());
            Intent cancelled = handle(service, intent(m, "EXPAND", "c.json"));
            assertEquals(broadcast(m, "ERROR"), cancelled.getAction());
            assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        }
    }
}
