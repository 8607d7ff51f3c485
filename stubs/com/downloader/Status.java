// Stand-in for PRDownloader's Status (the library is not served by any registry): the state of a download.
package com.downloader;

public enum Status {
    QUEUED,
    RUNNING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    UNKNOWN
}
