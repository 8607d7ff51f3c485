// Stand-in for PRDownloader's entry point (the library is not served by any registry): a small working
// downloader that fetches a URL into a file on a background thread and reports on the main thread.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Status> STATUSES = new ConcurrentHashMap<>();
    private static volatile Handler mainHandler;

    private PRDownloader() {
    }

    /** Must be called (e.g. from Application.onCreate) before any download is started. */
    public static void initialize(Context context) {
        // The context is ignored here, while the real library's initialize uses it to set up its
        // internal components.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** RUNNING while downloading, COMPLETED or FAILED afterwards, UNKNOWN for an id never started. */
    public static Status getStatus(int downloadId) {
        Status status = STATUSES.get(downloadId);
        return status == null ? Status.UNKNOWN : status;
    }

    static Handler mainHandler() {
        Handler handler = mainHandler;
        if (handler == null) {
            throw new IllegalStateException("PRDownloader.initialize(context) must be called first");
        }
        return handler;
    }

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    static void setStatus(int downloadId, Status status) {
        STATUSES.put(downloadId, status);
    }
}
