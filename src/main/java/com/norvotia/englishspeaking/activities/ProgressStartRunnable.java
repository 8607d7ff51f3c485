/*
 * On the UI thread, sets the download row's progress text to 0 % before polling starts.
 */
package com.norvotia.englishspeaking.activities;

class ProgressStartRunnable implements Runnable {

DownloadProgress progress;

ProgressStartRunnable(DownloadProgress p) {
    progress = p;
}

@Override
public void run() {
    progress.progressText.setText("0 %");
}
}
