/*
 * Downloads one file per start request on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras, and download() resolves the
 * target file, holds a WiFi lock and runs Downloader.download with a DownloadProgressTracker that
 * sends PROGRESS broadcasts. The result then becomes a DOWNLOADED, ERROR or CANCELLED broadcast. A
 * CANCEL action is caught in onStartCommand on the main thread, which sets the cancelled flags
 * that the worker thread reads; onDestroy sets them too. broadcastManager is set in onCreate and
 * must exist before any broadcast is sent.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads files and broadcasts their progress.
 */
public class FileDownloader extends IntentService {
    /**
     * Created in onCreate; every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Tracker of the current download, replaced for each request; onStartCommand and onDestroy set
     * its own cancelled flag so onProgress stops broadcasting.
     */
    DownloadProgressTracker activeTracker;

    /**
     * Volatile because these fields cross threads: the worker thread sets fromUri and timestamp
     * for each request and onStartCommand reads them on the main thread to match a CANCEL, while
     * cancelled is written on the main thread and read by the worker.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns Downloader's callbacks into PROGRESS broadcasts; it carries a copy of the request
     * intent so that intent's extras are repeated in each progress broadcast.
     */
    private final class DownloadProgressTracker implements Downloader.ProgressCallback {
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressStep() {
            // Report interval in bytes: 5% of the total, but never below 2,097,152 (2 MiB). For a
            // 100 MB total the step is 5,242,880; for 10 MB, 5% is 524,288, so the 2 MiB floor
            // applies; with a total of 0 only the floor is used.
            return Math.max((int) (totalBytes*0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the true return value passes the
            // cancel back to the caller.
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false, and null
     * after an IOException once ERROR has been broadcast. When toPath is a directory the filename
     * is guessed from the URI; a null guess throws IllegalArgumentException, which is not caught
     * here.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // An existing file is reused with no DOWNLOADING or PROGRESS broadcast; onHandleIntent
        // still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        // keep the WiFi connection up while the download runs
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) { // setup a WiFi LOCK
                // The lock is not reference counted, so the single release in finally frees it; a
                // failed acquire is only logged and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
            // A fresh tracker for each request starts with its own cancelled flag false.
            activeTracker = new DownloadProgressTracker(fromUri, new Intent(intent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, activeTracker);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit path, including the IOException return.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    // intent: {DOWNLOADING, CANCELLED, ERROR, PROGRESS, DOWNLOADED} FROM_URI
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the FROM_URI written next overrides any copy of it; every
        // broadcast method keeps this order. A request without extras adds none.
        if (intent != null) i.putExtras(intent);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvito.daddyyankeenewsongs.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.dalvito.daddyyankeenewsongs.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // fromUri and timestamp are kept in fields so a later CANCEL request can be matched
        // against the download in progress.
        fromUri = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dalvito.daddyyankeenewsongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvito.daddyyankeenewsongs.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.dalvito.daddyyankeenewsongs.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel is checked first, so a stopped download is reported as CANCELLED even when a file
        // was returned; a null file without a cancel means ERROR was already sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.dalvito.daddyyankeenewsongs.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.dalvito.daddyyankeenewsongs.extra.TIMESTAMP", 0);
                    // A zero timestamp on either side matches anything; otherwise the cancel must
                    // not be older than the active request. With an active timestamp of 1000, a
                    // cancel stamped 900 is ignored and one stamped 1000 or 1200 applies.
                    boolean newer = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null FROM_URI cancels whatever is active, an empty one cancels nothing,
                    // and any other value must equal the active URI.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && newer)) {
                        cancelled = true;
                        if (activeTracker != null) activeTracker.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, the CANCEL action included, still goes on to IntentService's queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, by stopSelf after a cancel or otherwise, marks the running
        // download cancelled so its tracker stops broadcasting progress.
        cancelled = true;
        if (activeTracker != null) activeTracker.cancelled = true;
        super.onDestroy();
    }
}
