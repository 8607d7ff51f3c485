/*
 * Follows one DownloadManager download on a background thread and feeds its percent to the lesson
 * list. After posting a ProgressStartRunnable, it queries the download by id in a loop. Each pass
 * with a known size stores the percent in the activity's downloadProgress map under the row
 * position and posts a ProgressUpdateRunnable. Those Runnables read and replace this object's view
 * fields on the UI thread.
 */
package com.norvotia.englishspeaking.activities;

import model.Lesson;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;

class DownloadProgress implements Runnable {

final long downloadId;
TextView progressText;
ImageButton downloadButton;
final int position;
final ShortLessonLookupVC lookup;
View rowView;
final Lesson lesson;

DownloadProgress(ShortLessonLookupVC lookup, int pos, long downId, Lesson lesson) {
    this.lookup = lookup;
    this.position = pos;
    this.downloadId = downId;
    this.lesson = lesson;

    // Maps the adapter position to a child index among the visible rows: position 7 with first
    // visible 5 gives child 2, so the row must be on screen when this runs.
    this.rowView = lookup.lessonList.getChildAt(pos - lookup.lessonList.getFirstVisiblePosition());
    this.progressText = (TextView) rowView.findViewById(R.id.text_progress);
    this.downloadButton = (ImageButton) rowView.findViewById(R.id.btn_download);
}

@Override
public void run() {

    try {

        lookup.runOnUiThread(new ProgressStartRunnable(this));

        boolean downloading = true;
        // The loop ends on STATUS_SUCCESSFUL or STATUS_FAILED, when the download is gone, or on an
        // exception.
        while (downloading) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(this.downloadId);

            Cursor cursor = lookup.downloadManager.query(q);

            if (cursor.getCount() >= 1 && cursor.moveToFirst()) {

                int done = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                }

                // An unknown size (0 or -1) stores and posts nothing; 3,000,000 of 4,000,000 bytes
                // gives 300,000,000 / 4,000,000 = 75.
                if (total > 0) {
                    lookup.downloadProgress.put(this.position, (int) ((done * 100L) / total)); // assigns
                    // progress
                    // to
                    // the
                    // position

                    lookup.runOnUiThread(new ProgressUpdateRunnable(this));
                }
            } else {
                // No matching row, for example after the download is removed, ends the polling.
                downloading = false;
            }

            cursor.close();
        }

    } catch (Exception ex) { }
		}
		}
