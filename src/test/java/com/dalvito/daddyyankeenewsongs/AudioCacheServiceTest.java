/*
 * Tests AudioCacheService and the IntentServices it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) against a real loopback HttpServer that serves a
 * 3,000,000-byte pattern under four paths. setUp starts the server, makes AsyncTask work run
 * inline, binds the cache service and registers a local-broadcast recorder. Each test calls the
 * service, then passes each started intent in turn to run(), and asserts on item status, files on
 * disk, recorded broadcasts and the download notification. tearDown frees any held slow response,
 * stops the server, destroys the service and registers null for each cache file name used, so no
 * test sees another's maps.
 */
package com.dalvito.daddyyankeenewsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Offline copies through AudioCacheService, its IntentServices run the way Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the services use, so names are written as P +
     * "AudioCache.broadcast.DELETED" and the like.
     */
    static final String P = "com.dalvito.daddyyankeenewsongs.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp with the low 8 bits of each index, so a byte-for-byte compare catches a
     * shifted, truncated or doubled write.
     */
    final byte[] track = new byte[3_000_000];
    /**
     * requested opens once the first 1,000,000 bytes are flushed; release holds the rest of
     * /slow.mp3 until a test or tearDown counts it down, or 10 s pass.
     */
    final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    final List<Intent> seen = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();
    /**
     * Volatile because the server's pool threads write it and the test thread reads it.
     */
    volatile String accept;
    int progressMax;
    HttpServer server;
    String base;
    ServiceController<AudioCacheService> acsController;
    AudioCacheService acs;

    /**
     * Records every broadcast; on a PROGRESS broadcast it also reads the download notification as
     * it stands, so the test can check what the user was shown at each step.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // The notification can be absent, so only broadcasts that find one add a progress
            // value.
            if (intent.getAction().endsWith("PROGRESS") && n != null) {
                progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
    };

    /**
     * Serves one request: for 200 it declares the full length and sends the body in two writes,
     * 1,000,000 bytes then the other 2,000,000; any other code sends headers only.
     */
    void reply(HttpExchange x, int code, String type, boolean slow) throws IOException {
        accept = x.getRequestHeaders().getFirst("Accept");
        x.getResponseHeaders().set("Content-Type", type);
        // In HttpExchange a length of -1 means no body, so the 404 reply ends after its headers.
        x.sendResponseHeaders(code, code == 200 ? track.length : -1);
        try (OutputStream out = x.getResponseBody()) {
            // Returning here still closes the body stream through try-with-resources.
            if (code != 200) return;
            out.write(track, 0, 1_000_000);
            out.flush();
            requested.countDown();
            // For /slow.mp3 the second write waits here; if the downloader has hung up, the write
            // throws and the catch below ends the handler quietly.
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(track, 1_000_000, track.length - 1_000_000);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < track.length; i++) track[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", x -> reply(x, 200, "audio/mpeg", false));
        server.createContext("/slow.mp3", x -> reply(x, 200, "audio/mpeg", true));
        server.createContext("/page.mp3", x -> reply(x, 200, "text/html; charset=utf-8", false));
        server.createContext("/gone.mp3", x -> reply(x, 404, "text/plain", false));
        // A pooled executor lets other requests be served while a slow handler blocks on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTask work then runs at once on the thread that executes it instead of on a pool
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        acs = startCacheService();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Broadcasts that carry the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach the recorder only when the main looper is idled, which is why
        // run() and the tests idle it before reading seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees a slow handler the test left blocked, so it ends now instead of after 10 s.
        release.countDown();
        server.stop(0);
        if (acsController != null) acsController.destroy();
        for (String key : new String[] {"audio_cache.dat", "Audio253226_cache.dat", "Audio409741_cache.dat"}) {
            AudioCacheService.registerCacheMap(key, null);
        }
    }

    /** The screens bind and take the service out of its ServiceBinder. */
    AudioCacheService startCacheService() {
        acsController = Robolectric.buildService(AudioCacheService.class).create();
        // The cast assumes onBind returns a ServiceBinder; tests then call the held service object
        // directly.
        return (AudioCacheService) ((ServiceBinder<?>) acsController.get().onBind(new Intent())).serviceRef.get();
    }

    /** Runs the next service started, as Android would: its worker handles the intent, it stops. */
    void run(Class<? extends IntentService> type) {
        // Takes the oldest started-service intent; checking its class makes a test fail if
        // services were started in another order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // mServiceLooper is the IntentService's worker looper; idling it runs the queued
        // onHandleIntent and waits for it.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        controller.destroy();
        // Delivers broadcasts and callbacks the worker posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * First recorded broadcast with that action, or null if none arrived.
     */
    Intent seen(String action) {
        for (Intent i : seen) if (i.getAction().equals(P + action)) return i;
        return null;
    }

    String downloaded(String name) {
        String uri = base + name;
        acs.queueDownload(uri);
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadsTrackWithProgressAndAutoplay() throws IOException {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "/track.mp3";
        // With these arguments the finished download also sends play, checked below through the
        // application's broadcast list.
        assertTrue(acs.download(uri, false, true, play));
        assertEquals(CacheItem.Status.QUEUED, acs.getItem(uri).status);
        run(FileDownloader.class);

        assertEquals("audio/*", accept);
        assertEquals(track.length, progressMax);
        assertEquals(2, progress.size());
        // Two PROGRESS broadcasts found a notification, and the last one shows all 3,000,000 bytes
        // done.
        assertEquals(track.length, (int) progress.get(1));
        CacheItem item = acs.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flagged && acs.isItemCached(uri));
        String path = acs.getItemPath(uri);
        // Both the uri and the stored item path resolve to the same full path.
        assertEquals(path, acs.getItemPath(item.path));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, seen("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        acs.queueDownload(uri);
        // Started by hand rather than through run(), which would block on the worker while the
        // slow response holds for up to 10 s.
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The download is now mid-body, and idling delivers the DOWNLOADING status.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, acs.getItem(uri).status);

        acs.cancelDownload(uri);
        // cancelDownload starts FileDownloader again with a cancel intent, handed to the same
        // instance as start id 2; it must stop itself at once.
        fd.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(fd.get()).isStoppedBySelf());
        // The worker thread is read before destroy, then released and joined, so the file and
        // status checks run only after the download has ended.
        Thread worker = ((Looper) ReflectionHelpers.getField(fd.get(), "mServiceLooper")).getThread();
        fd.destroy();
        release.countDown();
        worker.join(10_000);
        shadowOf(getMainLooper()).idle();

        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(uri).status);
        assertFalse(new File(acs.getItemPath(uri)).exists());
        assertNull(seen("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deletesCachedCopy() {
        String uri = downloaded("/track.mp3");
        String path = acs.getItemPath(uri);
        assertTrue(acs.deleteItem(uri));
        // Delivers the DELETED broadcast to the recorder.
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(acs.isItemCached(uri));
        assertEquals(CacheItem.Status.READY, acs.getItem(uri).status);
        assertEquals(path, seen("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void failedDownloadsEndInError() {
        for (String[] c : new String[][] {{"/gone.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            // Cleared each pass so seen() finds this case's ERROR, not the previous one.
            seen.clear();
            String uri = downloaded(c[0]);
            assertEquals(CacheItem.Status.ERROR, acs.getItem(uri).status);
            assertFalse(acs.isItemCached(uri));
            assertFalse(new File(acs.getItemPath(uri)).exists());
            assertTrue(seen("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(uri, seen("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        }
    }

    @Test
    public void aDownloadThatStartsNothingLeavesNoNotification() {
        String uri = downloaded("/track.mp3");
        // Queueing a uri already downloaded returns true yet starts nothing; an empty uri returns
        // false, and neither leaves a notification behind.
        assertTrue(acs.queueDownload(uri));
        assertFalse(acs.queueDownload(""));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void savesIndexAndLoadsItBack() {
        acs.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        String uri = downloaded("/track.mp3");
        String path = acs.getItemPath(uri);
        // The last download done saves the index.
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", seen("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: nothing registered, a new service.
        acsController.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        acs = startCacheService();
        acs.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        CacheItem item = acs.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertEquals(path, acs.getItemPath(uri));
    }

    @Test
    public void loadAndMergeTakesInAnotherFileOnceAndMarksMissingOnes() throws IOException {
        // A second index written straight to the files dir, for the service to merge.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setItemStatus("http://x/other.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio253226_cache.dat", other);
        acs.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        acs.setItemStatus("http://x/mine.mp3", CacheItem.Status.QUEUED);
        // Cleared so the ERROR check covers only the merges.
        seen.clear();

        acs.loadAndMerge("Audio253226_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem("http://x/other.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, acs.getItem("http://x/mine.mp3").status);
        assertFalse(app.getFileStreamPath("Audio253226_cache.dat").exists());
        // After the first merge the file is gone, so asking again starts no loader.
        acs.loadAndMerge("Audio253226_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // Merging a name that has no file still runs a loader, which sets a notfound_ flag for the
        // name and sends no ERROR.
        acs.loadAndMerge("Audio409741_cache.dat");
        run(AudioCacheLoader.class);
        SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("notfound_Audio253226_cache.dat", false));
        assertTrue(prefs.getBoolean("notfound_Audio409741_cache.dat", false));
        assertNull(seen("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws IOException {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        acs.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        String uri = base + "/track.mp3";
        // The download is queued while audio_cache.dat is selected, then the selection changes
        // before it runs.
        acs.download(uri, false, true, play);
        acs.selectCache("Audio409741_cache.dat");
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // No DOWNLOADED yet: only AudioCacheUpdater, started last, reports it and writes the item
        // into audio_cache.dat.
        assertNull(seen("AudioCache.broadcast.DOWNLOADED"));
        run(AudioCacheUpdater.class);

        // Read from disk rather than through the service, whose selected cache is now another
        // file.
        AudioCacheMap saved = AudioCacheLoader.load(app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.isCached(uri) && new File(saved.getPath(uri)).exists());
        assertEquals(saved.getPath(uri), seen("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(acs.isItemDownloaded(uri));
    }

    @Test
    public void fileDownloaderCancelMatchesUriAndNotOlderTimestamp() throws Exception {
        String uri = base + "/slow.mp3";
        Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", new File(app.getCacheDir(), "slow.mp3").getPath())
                .putExtra(P + "extra.TIMESTAMP", 1000L);
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Only a cancel with the same uri and a timestamp no older than the request's stops it:
        // another uri, 999 against 1000, or an empty uri do not. isStoppedBySelf stays true once
        // set, so the matching row must come last.
        Object[][] cancels = {{base + "/other.mp3", 2000L, false}, {uri, 999L, false}, {"", 2000L, false},
                {uri, 1000L, true}};
        for (Object[] c : cancels) {
            fd.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", (String) c[0]).putExtra(P + "extra.TIMESTAMP", (long) c[1]))
                    .startCommand(0, 2);
            // The message names the failing row.
            assertEquals(c[0] + " " + c[1], c[2], shadowOf(fd.get()).isStoppedBySelf());
        }
        Thread worker = ((Looper) ReflectionHelpers.getField(fd.get(), "mServiceLooper")).getThread();
        fd.destroy();
        release.countDown();
        worker.join(10_000);
        // The partial file is removed once the worker has ended.
        assertFalse(new File(app.getCacheDir(), "slow.mp3").exists());
    }

    @Test
    public void fileDownloaderNamesAFileInAFolderAfterItsUriAndTakesABareCancel() {
        Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/track.mp3")
                .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath());
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        Looper worker = (Looper) ReflectionHelpers.getField(fd.get(), "mServiceLooper");
        shadowOf(worker).idle();
        assertTrue(new File(app.getCacheDir(), "track.mp3").exists());

        // A cancel with no extras stops the downloader, and its queued copy is an invalid request
        fd.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, 2);
        assertTrue(shadowOf(fd.get()).isStoppedBySelf());
        // Idling makes the worker handle the queued cancel intent.
        shadowOf(worker).idle();
    }
}
