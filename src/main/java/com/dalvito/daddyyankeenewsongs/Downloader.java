package com.dalvito.daddyyankeenewsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP on the calling thread.
 */
public class Downloader {
    public interface ProgressCallback {
        /** Bytes between two onProgress calls; read after setTotalBytes. */
        int getProgressStep();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        /** 0 when the server does not tell the length. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Sends the Accept header if given and refuses a failed response or one of the unacceptable
     * MIME types with an IOException. Progress is reported every step and at the end. A broken
     * or cancelled transfer leaves no file behind; a cancelled one returns normally.
     */
    public static void download(String fromUri, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Headers must be set before getResponseCode(), which sends the request.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so the set must hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength() gives -1 for an unknown length; it is clamped to the promised 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int step = callback.getProgressStep();
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The first report comes after step bytes. With step 0 every read reports.
                long next = step;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= next) {
                        // The next mark counts from the bytes done, so one large read gives one
                        // report, not several.
                        next = done + step;
                        if (callback.onProgress(done)) {
                            // complete stays false, so the finally deletes the partial file.
                            return;
                        }
                    }
                }
                // The final report always runs, even right after a step report. Returning true
                // here still deletes the fully written file.
                complete = !callback.onProgress(done);
            } finally {
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
