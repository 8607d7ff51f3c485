// Stand-in for PRDownloader's OnDownloadListener (the library is not served by any registry).
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
