/*
 * Posted to the UI thread when polling starts; shows 0 % in the captured row.
 */
package com.norvotia.englishspeaking.activities;

class ShowZeroProgress implements Runnable {

    final DownloadTask task;

    ShowZeroProgress(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.progressText.setText("0 %");
    }
}
