/*
 * Applies the latest stored percent for one download on the UI thread. The text and the downloaded
 * flag go on the Lesson first, so getView shows them when an off-screen row is bound later. Only a
 * visible row has its views fetched again and, at 100 %, its button switched to the delete icon.
 */
package com.norvotia.englishspeaking.activities;

import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;

class ProgressUpdateRunnable implements Runnable {

DownloadProgress progress;

ProgressUpdateRunnable(DownloadProgress p) {
    progress = p;
}

@Override
public void run() {

    progress.lesson.progressText = progress.lookup.downloadProgress.get(progress.position) + " %";

    if (progress.lookup.downloadProgress.get(progress.position) >= 100) {
        progress.lesson.audioDownloaded = true;
    }

    if (progress.position < progress.lookup.lessonList.getFirstVisiblePosition()
            | progress.position > progress.lookup.lessonList.getLastVisiblePosition()) {

        return;
    }

    // The views are fetched again because the list may have recycled the row captured when the
    // download started.
    progress.rowView = progress.lookup.getViewAtPosition(
            progress.position, progress.lookup.lessonList);

    progress.progressText = (TextView) progress.rowView.findViewById(R.id.text_progress);
    progress.downloadButton = (ImageButton) progress.rowView.findViewById(R.id.btn_download);

    progress.progressText.setText(progress.lesson.progressText);

    if (progress.lookup.downloadProgress.get(progress.position) >= 100) { // completed
        if (progress.downloadButton != null) {
            progress.downloadButton.setBackgroundResource(R.drawable.delete_file);
        }
    }
}
}
