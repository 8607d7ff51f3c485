// Stand-in for PRDownloader's DownloadRequest (the library is not served by any registry): really downloads
// the URL into dirPath/fileName on a background thread (via a temp file renamed on success) and reports
// start, progress and the outcome on the main thread.
package com.downloader;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadRequest {

    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MILLIS = 20000;
    /** How often progress is reported when the server does not say how big the file is. */
    private static final long UNKNOWN_SIZE_REPORT_STEP = 64 * 1024;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PRDownloader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String url;
    private final String dirPath;
    private final String fileName;

    private OnStartOrResumeListener onStartOrResumeListener;
    // Kept for the real API; this stand-in has no pause or cancel, so these are never called.
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;

    private Handler mainHandler;
    private int downloadId;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener onStartOrResumeListener) {
        this.onStartOrResumeListener = onStartOrResumeListener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener onPauseListener) {
        this.onPauseListener = onPauseListener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        return this;
    }

    /** Starts the download on a background thread and returns its id. */
    public int start(final OnDownloadListener onDownloadListener) {
        mainHandler = PRDownloader.mainHandler();
        downloadId = PRDownloader.nextId();
        PRDownloader.setStatus(downloadId, Status.RUNNING);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                download(onDownloadListener);
            }
        });
        return downloadId;
    }

    private void download(final OnDownloadListener onDownloadListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onStartOrResumeListener != null) {
                    onStartOrResumeListener.onStartOrResume();
                }
            }
        });

        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".part");
        URLConnection connection = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir);
            }
            connection = connect(new URL(url));
            long total = connection.getContentLengthLong();
            long done = copy(connection, temp, total);
            if (total >= 0 && done != total) {
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
            if (target.exists() && !target.delete()) {
                fail(onDownloadListener, temp, new Error(false, false, null));
                return;
            }
            if (!temp.renameTo(target)) {
                fail(onDownloadListener, temp, new Error(false, false, null));
                return;
            }
            PRDownloader.setStatus(downloadId, Status.COMPLETED);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadListener.onDownloadComplete();
                }
            });
        } catch (ServerErrorException e) {
            fail(onDownloadListener, temp, new Error(true, false, e.getMessage()));
        } catch (IOException | RuntimeException e) {
            fail(onDownloadListener, temp, new Error(false, true, null));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Opens the URL, following redirects (also between http and https); HTTP errors become ServerErrorException. */
    private static URLConnection connect(URL start) throws IOException {
        URL current = start;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            URLConnection connection = current.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(false);
            int code = http.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = http.getHeaderField("Location");
                http.disconnect();
                if (location == null) {
                    throw new ServerErrorException("HTTP " + code + " without a Location header");
                }
                current = new URL(current, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                String message = http.getResponseMessage();
                http.disconnect();
                throw new ServerErrorException("HTTP " + code + (message == null ? "" : " " + message));
            }
            return http;
        }
        throw new ServerErrorException("Too many redirects");
    }

    /** Writes the body into the file, reporting progress when the percentage changes; returns the bytes written. */
    private long copy(URLConnection connection, File temp, long total) throws IOException {
        long done = 0;
        long lastReportedBytes = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(done, total);
                    }
                } else if (done - lastReportedBytes >= UNKNOWN_SIZE_REPORT_STEP) {
                    lastReportedBytes = done;
                    postProgress(done, total);
                }
            }
        }
        if (total <= 0 && done != lastReportedBytes) {
            postProgress(done, total);
        }
        return done;
    }

    private void postProgress(long currentBytes, long totalBytes) {
        final Progress progress = new Progress(currentBytes, totalBytes);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onProgressListener != null) {
                    onProgressListener.onProgress(progress);
                }
            }
        });
    }

    private void fail(final OnDownloadListener onDownloadListener, File temp, final Error error) {
        // The partial file is dropped on every failure, so a retry starts again from zero. The
        // real PRDownloader can resume a partial download by fetching only the rest of the file.
        temp.delete();
        PRDownloader.setStatus(downloadId, Status.FAILED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadListener.onError(error);
            }
        });
    }

    /** An HTTP answer that is not a success (nor a redirect). */
    private static final class ServerErrorException extends IOException {
        private static final long serialVersionUID = 1L;

        ServerErrorException(String message) {
            super(message);
        }
    }
}
