// Stand-in for PRDownloader's OnProgressListener (the library is not served by any registry).
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
