/*
 * Tests the listening spelling game and its audio download. setUp cuts the word set down to water,
 * records every audio source that gets played, and opens the game for word set 0, with
 * FullCursorDownloadManager installed as the download manager shadow. The download tests drive the
 * screen's polling thread: they change the shadow request's sizes and status, publish each change
 * with a query, then wait for the thread to end. tapDownload finds that thread, lastRequest picks
 * the newest request, and letter and letterOtherThan pick enabled letter buttons.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.FullCursorDownloadManager;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullCursorDownloadManager.class)
public class VocabListeningTestVCTest {
    /**
     * Every data source any player asked about, in order, filled by the provider set in setUp.
     */
    private final List<DataSource> played = new ArrayList<>();
    private VocabListeningTestVC activity;

    @Before
    public void setUp() throws Exception {
        Context context = TestDatabases.install();
        // One word in the set, so the test knows what to spell.
        EnglishSpeakingUtils.wordsDb.getWritableDatabase()
                .execSQL("DELETE FROM mostcommon_result WHERE Word <> ?", new Object[]{"water"});
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // The tests below find this set's best score under vocab_game_listening_0 and its audio
        // under the v_0 folder.
        Intent intent = new Intent(context, VocabListeningTestVC.class).putExtra("wordset", 0);
        activity = Robolectric.buildActivity(VocabListeningTestVC.class, intent).setup().get();
        // Idling runs the screen's posted start-up work, so the word's audio has already been
        // requested when the tests start looking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightSpellingAfterAnUndoScoresAndKeepsBestScore() {
        TextView answer = activity.findViewById(R.id.txtAnswer);
        View clear = activity.findViewById(R.id.imgClearAnswer);
        assertTrue(played.contains(DataSource.toDataSource("https://media.example/enwords/w/water.mp3")));
        // Water has five letters, but the game shows 16 letter buttons, and the clear view stays
        // hidden while the answer is empty.
        assertEquals(16, ((FlowLayout) activity.findViewById(R.id.flowButtons)).getChildCount());
        assertEquals(View.INVISIBLE, clear.getVisibility());

        letter("W").performClick();
        // The word's second letter is A, so any other enabled letter is a wrong second letter.
        Button wrong = letterOtherThan("A");
        wrong.performClick();
        assertEquals("W" + wrong.getText(), answer.getText().toString());
        // A letter that has been used is disabled, so it cannot be picked twice.
        assertFalse(wrong.isEnabled());
        // Clear removes only the last letter and enables that letter's button again.
        clear.performClick();
        assertEquals("W", answer.getText().toString());
        assertTrue(wrong.isEnabled());

        for (String letter : new String[]{"A", "T", "E", "R"}) {
            letter(letter).performClick();
        }
        assertEquals("WATER", answer.getText().toString());
        // A full correct answer turns the text green, shows Next, and raises the score to 1. It
        // stores 1 as set 0's best score and plays the coin sound from the app's raw resources.
        assertEquals(Color.rgb(62, 233, 50), answer.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNext).getVisibility());
        assertEquals("1", text(R.id.score));
        assertEquals("1", text(R.id.txtBestScore));
        assertEquals(1, activity.getSharedPreferences("vocab_game", 0).getInt("vocab_game_listening_0", 0));
        assertTrue(played.contains(DataSource.toDataSource(
                "android.resource://" + activity.getPackageName() + "/" + R.raw.coinpickup)));

        // Next empties the answer for the next word and keeps the score.
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("", answer.getText().toString());
        assertEquals("1", text(R.id.score));
    }

    @Test
    public void downloadIsUnpackedIntoTheSetFolderAndThenOffersToDownloadAgain() throws Exception {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File folder = new File(activity.getExternalFilesDir(null), "v_0");
        // StartScreen makes the word sets' folders at start.
        assertTrue(folder.mkdirs());

        activity.findViewById(R.id.txtDownload).performClick();
        DownloadManager.Request request = lastRequest(dm);
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        assertEquals(Uri.parse("http://media.example/vocab2/mostcommon.zip"), shadow.getUri());
        assertEquals(Uri.fromFile(new File(folder, "mostcommon.zip")), shadow.getDestination());

        // 100 of 200 bytes makes the screen report 50% once the polling thread sees the change.
        shadow.setTotalSize(200);
        shadow.setBytesSoFar(100);
        // As in complete, the query makes the new sizes visible to the polling thread.
        dm.query(new DownloadManager.Query()).close();
        TextView status = activity.findViewById(R.id.txtDownload);
        // The loop tries up to 200 times, 20 ms apart, or about 4 s. Each idle runs the text
        // updates the polling thread posted to the main looper.
        for (int i = 0; i < 200 && !"Downloading... 50%".equals(status.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Downloading... 50%", status.getText().toString());

        // Writes a real archive of two 3-byte entries to the request's destination, as a finished
        // download would leave it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "mostcommon.zip")))) {
            for (String name : new String[]{"people.mp3", "water.mp3"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[]{1, 2, 3});
                zip.closeEntry();
            }
        }
        shadow.setBytesSoFar(200);
        complete(dm, shadow);
        File mp3 = new File(folder, "water.mp3");
        // The archive is unpacked off the main thread, so the test waits up to 200 × 50 ms, or 10
        // s, for water.mp3 to reach its 3 bytes.
        for (int i = 0; i < 200 && mp3.length() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, mp3.length());
        assertTrue(new File(folder, "people.mp3").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saving files... Do NOT quit the app.", status.getText().toString());

        // Once the audio is there, a tap asks before downloading again, and the positive button
        // enqueues a new request.
        activity.findViewById(R.id.txtDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The audio was downloaded. Do you want to download again?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager.ShadowRequest again = Shadow.extract(lastRequest(dm));
        // A larger id shows that a new request was made rather than the old one reused.
        assertTrue(again.getId() > shadow.getId());
        // Completing it ends the second polling thread, so the thread does not outlive the test.
        complete(dm, again);
    }

    @Test
    public void tapWhileDownloadingKeepsThePartlyWrittenArchive() throws Exception {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File folder = new File(activity.getExternalFilesDir(null), "v_0");
        folder.mkdirs();
        Thread poller = tapDownload();
        ShadowDownloadManager.ShadowRequest running = Shadow.extract(lastRequest(dm));
        File part = new File(folder, "mostcommon.zip");
        // An empty archive file stands for a download that has been partly written.
        assertTrue(part.createNewFile());

        // A tap while a download is running only shows a message and leaves the partly written
        // file in place.
        activity.findViewById(R.id.txtDownload).performClick();
        assertEquals("The data is being downloaded.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(part.exists());
        complete(dm, running);
        // The join is bounded to 5 s, so a poller that never ends cannot hang the test run.
        poller.join(5000);
    }

    @Test
    public void failedOrRemovedDownloadEndsItsPolling() throws Exception {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Thread poller = tapDownload();
        ShadowDownloadManager.ShadowRequest failed = Shadow.extract(lastRequest(dm));
        // A failed status, once published by the query, ends the polling thread just as success
        // does.
        failed.setStatus(DownloadManager.STATUS_FAILED);
        dm.query(new DownloadManager.Query()).close();
        poller.join(5000);
        assertFalse(poller.isAlive());

        poller = tapDownload();
        // A request removed from the download manager also ends its polling thread.
        dm.remove(((ShadowDownloadManager.ShadowRequest) Shadow.extract(lastRequest(dm))).getId());
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    /** Taps download and returns the thread the screen starts to follow the download. */
    private Thread tapDownload() {
        // Snapshots the running threads, so that the thread the click starts can be told apart
        // from them.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(R.id.txtDownload).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The thread must be new and carry the default name Java gives threads created without
            // a name. This works only because the screen starts the thread during the click
            // itself.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) return thread;
        }
        throw new AssertionError("no polling thread");
    }

    private static DownloadManager.Request lastRequest(DownloadManager dm) {
        ShadowDownloadManager shadow = shadowOf(dm);
        // Stays -1 if the query returns no rows.
        long id = -1;
        Cursor cursor = dm.query(new DownloadManager.Query());
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Takes the highest id, which is the newest request; the download test shows that a
            // later request gets a larger id.
            id = Math.max(id, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        cursor.close();
        return shadow.getRequest(id);
    }

    /** Marks the download successful, which ends the screen's polling thread. */
    private static void complete(DownloadManager dm, ShadowDownloadManager.ShadowRequest request) {
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The shadow's query is synchronized: this publishes the status to the polling thread.
        dm.query(new DownloadManager.Query()).close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button letter(String letter) {
        FlowLayout flow = activity.findViewById(R.id.flowButtons);
        for (int i = 0; i < flow.getChildCount(); i++) {
            Button button = (Button) flow.getChildAt(i);
            // Disabled buttons are skipped, so a letter already used in the answer is never picked
            // again; the first matching button wins.
            if (button.isEnabled() && button.getText().toString().equals(letter)) {
                return button;
            }
        }
        throw new AssertionError("no button " + letter);
    }

    private Button letterOtherThan(String letter) {
        FlowLayout flow = activity.findViewById(R.id.flowButtons);
        for (int i = 0; i < flow.getChildCount(); i++) {
            Button button = (Button) flow.getChildAt(i);
            // Takes the first enabled button whose text differs. It may hold any letter except the
            // given one, which letter() can still find later once clear has enabled it again.
            if (button.isEnabled() && !button.getText().toString().equals(letter)) {
                return button;
            }
        }
        throw new AssertionError("no button other than " + letter);
    }
}
