/*
 * Runs on the UI thread after each DownloadTask poll that knows the total size. It copies the
 * stored percentage into the lesson's progressText and marks the audio downloaded at 100. If the
 * row is on screen, it fetches the row again by position and updates its text and button.
 */
package com.norvotia.englishspeaking.activities;

import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;

class UpdateProgress implements Runnable {

    final DownloadTask task;

    UpdateProgress(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.lesson.progressText = String.valueOf(task.activity.downloadProgress.get(task.position)) + " %";
        if (task.activity.downloadProgress.get(task.position) >= 100) {
            task.lesson.audioDownloaded = true;
        }

        // Rows that are off screen are skipped; getView shows the stored progressText when they
        // are next bound.
        if (task.position >= task.activity.listView.getFirstVisiblePosition() &&
                task.position <= task.activity.listView.getLastVisiblePosition()) {

            task.rowView = task.activity.getRowView(task.position, task.activity.listView);
            task.progressText = (TextView) task.rowView.findViewById(R.id.text_progress);
            task.downloadButton = (ImageButton) task.rowView.findViewById(R.id.btn_download);

            task.progressText.setText(task.lesson.progressText);

            if (task.activity.downloadProgress.get(task.position) >= 100) {
                if (task.downloadButton != null) {
                    task.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }
        }
    }
}
