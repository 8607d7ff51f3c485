// Stand-in for PRDownloader's OnPauseListener (the library is not served by any registry).
package com.downloader;

public interface OnPauseListener {

    void onPause();
}
