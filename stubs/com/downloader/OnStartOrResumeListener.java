// Stand-in for PRDownloader's OnStartOrResumeListener (the library is not served by any registry).
package com.downloader;

public interface OnStartOrResumeListener {

    void onStartOrResume();
}
