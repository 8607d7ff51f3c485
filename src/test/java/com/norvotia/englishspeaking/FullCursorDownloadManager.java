/*
 * Replaces the DownloadManager query result in tests with an in-memory cursor. Each query first
 * takes the status filter out of the Query object by reflection. It then reads every request row
 * from the parent shadow, turns a status of 0 into pending, drops rows the filter excludes, and
 * copies the six columns into a MatrixCursor.
 */
package com.norvotia.englishspeaking;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowDownloadManager's cursor has no isAfterLast, gives the byte counts only through getLong
 * and ignores the status filter, all of which the download screens rely on: this answers with a
 * full cursor over the same requests, a new request counting as pending.
 */
@Implements(DownloadManager.class)
public class FullCursorDownloadManager extends ShadowDownloadManager {
    /**
     * Column order here must match the value order in each addRow call below.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Read by reflection from the Query; when it is null, no status filter is applied and
        // every row is kept.
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // The parent shadow's cursor over every enqueued request; only its rows are reused, and it
        // is closed once copied.
        Cursor requests = super.query(query);
        for (boolean more = requests.moveToFirst(); more; more = requests.moveToNext()) {
            int status = requests.getInt(requests.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // A request that was never given a status reads 0, which is reported as
            // STATUS_PENDING.
            if (status == 0) {
                status = DownloadManager.STATUS_PENDING;
            }
            // The status constants are single bits, so a filter matches by AND: a pending row (1)
            // passes a pending-or-running filter (1|2 = 3) because 1 & 3 = 1.
            if (statusFlags == null || (status & statusFlags) != 0) {
                result.addRow(new Object[]{
                        requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID)),
                        requests.getString(requests.getColumnIndex(DownloadManager.COLUMN_URI)), status,
                        requests.getInt(requests.getColumnIndex(DownloadManager.COLUMN_REASON)),
                        requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))});
            }
        }
        // The result keeps its own copy of the values, so the source cursor can be closed before
        // it is returned.
        requests.close();
        return result;
    }
}
