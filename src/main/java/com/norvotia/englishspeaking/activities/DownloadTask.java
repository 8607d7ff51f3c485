/*
 * Polls DownloadManager on a background thread for one enqueued download and reports its progress
 * to the lesson list. The constructor runs on the caller's thread inside startDownload and
 * captures the list row for the given adapter position. run then posts ShowZeroProgress once. On
 * each poll that knows the total size, it stores the percentage in the activity's downloadProgress
 * map and posts UpdateProgress to the UI thread.
 */
package com.norvotia.englishspeaking.activities;

import model.Lesson;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;

class DownloadTask implements Runnable {

    final Lesson lesson;
    View rowView;
    TextView progressText;
    ImageButton downloadButton;
    final LessonLookupVC activity;
    final int position;
    final long downloadId;

    DownloadTask(LessonLookupVC activity, int position, long downloadId, Lesson lesson) {
        this.activity = activity;
        this.position = position;
        this.downloadId = downloadId;
        this.lesson = lesson;

        // The child index is position minus the first visible position, so the row has to be on
        // screen when the task is created.
        this.rowView = activity.listView.getChildAt(position - activity.listView.getFirstVisiblePosition());
        progressText = (TextView) rowView.findViewById(R.id.text_progress);
        downloadButton = (ImageButton) rowView.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {

        try {
            //Cập nhật ProgressText On UI

            activity.runOnUiThread(new ShowZeroProgress(this));

            boolean downloading = true;

            // The loop exits once the status reads STATUS_SUCCESSFUL or STATUS_FAILED, or when the
            // download is gone and the cursor is empty.
            while (downloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                Cursor cursor = activity.downloadManager.query(q);
                // An empty cursor means DownloadManager no longer knows this id, so polling stops
                // without a final update.
                if (cursor.getCount() < 1) {
                    cursor.close();
                    break;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    break;
                }

                int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // The poll that sees the final status still finishes its body, so the last
                // percentage is posted before the loop ends.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                }

                // The total size is not known on early polls, and skipping them avoids dividing by
                // zero or by a negative size. The 100L keeps the product in long, so 512 of 2048
                // bytes gives 51200 / 2048 = 25.
                if (bytesTotal > 0) {
                    activity.downloadProgress.put(position, (int) ((bytesDownloaded * 100L) / bytesTotal));

                    activity.runOnUiThread(new UpdateProgress(this));
                }
                cursor.close();
            }

        } catch (Exception ex) {
        }
    }
}
