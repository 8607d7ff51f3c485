/*
 * Drives the sentence quiz: filling the masked word from letter tiles, clearing, unlocking the
 * next question, downloading and unpacking the audio archive, and how media players are created,
 * replaced and released. setUp runs AsyncTask work inline and opens quiz type 0, then idles the
 * main looper so the first question is on screen. The test cannot know which sentence was chosen,
 * so readQuestion recovers it by matching the shown text word by word against the common sentences
 * and taking the masked word as the answer. Tiles are pressed by matching their letter, and
 * playback is observed through ShadowMediaPlayer's create listener and media info.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.FullCursorDownloadManager;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import model.CommonSentence;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SentenceQuizVCTest {
    private SentenceQuizVC activity;
    private CommonSentence sentence;
    private String answer;

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
        // Running AsyncTask bodies on the calling thread makes loading and unpacking finish before
        // the next assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SentenceQuizVC.class)
                .putExtra("quiz_type", 0);
        activity = Robolectric.buildActivity(SentenceQuizVC.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.text_sentence)).getText().toString();
    }

    /** Finds the shown sentence in the database and the masked word's letters. */
    private void readQuestion() {
        // Only sentences with the same word count can match; a shown word containing an underscore
        // marks the masked slot, and any other differing word sets masked to -2, which ends the
        // loop and rules the sentence out.
        ArrayList<String> shownWords = EnglishSpeakingUtils.splitWords(shown());
        for (CommonSentence s : EnglishSpeakingUtils.wordsDb.getCommonSentences("@")) {
            ArrayList<String> words = EnglishSpeakingUtils.splitWords(s.text);
            if (words.size() != shownWords.size()) continue;
            int masked = -1;
            for (int i = 0; i < words.size() && masked != -2; i++) {
                if (shownWords.get(i).contains("_")) masked = i;
                else if (!shownWords.get(i).equals(words.get(i))) masked = -2;
            }
            if (masked >= 0) {
                sentence = s;
                // Punctuation attached to the word is stripped so the answer's length matches the
                // tile count, e.g. "tea." becomes "tea".
                answer = words.get(masked).replaceAll("[?.,!;]", "");
                return;
            }
        }
        // A shown sentence that matches nothing fails the test with the shown text.
        throw new AssertionError("not in words2.db: " + shown());
    }

    private List<Button> tiles() {
        FlowLayout flow = activity.findViewById(R.id.flowButtons);
        List<Button> tiles = new ArrayList<>();
        // Every child of the flow layout is expected to be a Button tile.
        for (int i = 0; i < flow.getChildCount(); i++) tiles.add((Button) flow.getChildAt(i));
        return tiles;
    }

    private void type(String letters) {
        for (char c : letters.toCharArray()) {
            for (Button tile : tiles()) {
                // Only enabled tiles count and the first match wins, so a repeated letter uses a
                // second tile; the comparison is case-sensitive.
                if (tile.isEnabled() && tile.getText().toString().equals(String.valueOf(c))) {
                    tile.performClick();
                    break;
                }
            }
        }
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.text_info)).getText().toString();
    }

    @Test
    public void wrongAnswerClearThenRightAnswerUnlocksNext() {
        Button next = activity.findViewById(R.id.btn_next);
        readQuestion();
        // A rotation of the letters differs from the word unless it repeats one letter.
        while (answer.toLowerCase().chars().distinct().count() < 2) {
            next.performClick();
            readQuestion();
        }
        // There is one tile per letter of the masked word, and next stays disabled until it is
        // answered.
        assertEquals(answer.length(), tiles().size());
        assertFalse(next.isEnabled());

        // Rotating the word by one letter, e.g. "like" to "ikel", uses every tile exactly once but
        // spells a wrong word.
        type(answer.substring(1) + answer.charAt(0));
        assertEquals("WRONG", info());
        // A wrong answer also sets the sentence text to the colour rgb(176, 0, 37).
        assertEquals(Color.rgb(176, 0, 37), ((TextView) activity.findViewById(R.id.text_sentence)).getCurrentTextColor());
        assertFalse(next.isEnabled());

        activity.findViewById(R.id.btn_clear).performClick();
        for (Button tile : tiles()) assertTrue(tile.isEnabled());
        // After clearing, the number of underscores in the shown text equals the answer length
        // again.
        assertEquals(answer.length(), shown().length() - shown().replace("_", "").length());

        type(answer);
        assertEquals("CORRECT", info());
        // A correct answer fills the word in, so the text equals the stored sentence exactly.
        assertEquals(sentence.text, shown());
        assertTrue(next.isEnabled());

        // Clear does nothing once the answer is right.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(sentence.text, shown());
        for (Button tile : tiles()) assertFalse(tile.isEnabled());

        next.performClick();
        // Moving on disables next again and shows a new masked sentence.
        assertFalse(next.isEnabled());
        assertTrue(shown().contains("_"));
    }

    @Test
    @Config(shadows = FullCursorDownloadManager.class)
    public void completedDownloadIsUnpackedAndPlayedFromTheSentencesFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting RECORD_AUDIO first lets the download start as soon as the dialog is confirmed;
        // the last test covers the case where it has not been granted yet.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        readQuestion();

        TextView download = activity.findViewById(R.id.cmdDownload);
        download.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("http://audio.example/myconversations/sentences/sentences.zip",
                shadowOf(request).getUri().toString());
        File folder = new File(app.getExternalFilesDir(null), "Sentences");
        // The archive is saved as sentences.zip in a Sentences folder under the app's external
        // files directory.
        assertEquals(new File(folder, "sentences.zip").getPath(), shadowOf(request).getDestination().getPath());

        File zip = new File(folder, "sentences.zip");
        // The test writes the archive at the request's destination itself, with one three-byte
        // entry per sentence named by getFileName of its audio URL, so unpacking has a file for
        // every sentence.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (CommonSentence s : EnglishSpeakingUtils.wordsDb.getCommonSentences("@")) {
                out.putNextEntry(new ZipEntry(EnglishSpeakingUtils.getFileName(s.audioUrl)));
                out.write(new byte[]{1, 2, 3});
                out.closeEntry();
            }
        }
        // Marking the request successful and sending the completion broadcast is what makes the
        // screen handle the finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();

        // After unpacking, the archive is deleted and the button reads Downloaded.
        assertFalse(zip.exists());
        assertEquals("Downloaded", download.getText().toString());
        File local = new File(folder, EnglishSpeakingUtils.getFileName(sentence.audioUrl));
        assertTrue(local.exists());

        final List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer created, so the last one in the list belongs to
        // the latest tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports a 500 ms duration with no preparation delay, so preparing and
        // starting succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        activity.findViewById(R.id.imgPlay).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        // The player reads the unpacked local path, not the network address.
        assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relWaiting).getVisibility());
    }

    @Test
    public void quizTypeOneOpensOnASentence() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SentenceQuizVC.class)
                .putExtra("quiz_type", 1);
        // Rebuilt with quiz type 1; the sentence is already masked right after setup, without
        // idling the looper.
        activity = Robolectric.buildActivity(SentenceQuizVC.class, intent).setup().get();
        assertTrue(shown().contains("_"));
    }

    @Test
    public void replacedPlayersAreReleased() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each next creates a new player, and after two taps the first one has been released,
        // reaching END.
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        readQuestion();
        File folder = new File(activity.getExternalFilesDir(null), "Sentences");
        // An empty file at the expected local path is enough for the play tap to use the local
        // copy.
        new FileOutputStream(new File(folder, EnglishSpeakingUtils.getFileName(sentence.audioUrl))).close();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        activity.findViewById(R.id.imgPlay).performClick();
        // Tapping play releases the current question's player and starts a third one on the local
        // file.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
    }

    @Test
    public void aFailedStreamIsNotPlayedAndTheNextTapStreamsAgain() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ImageButton play = activity.findViewById(R.id.imgPlay);
        // No media is known for the sentence's address, so streaming fails.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed stream the button still shows the play icon.
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Once every source has media info, the next tap streams again with a new player, and the
        // icon switches to pause.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(shadows = FullCursorDownloadManager.class)
    public void downloadStartsOnceTheMicrophoneIsAllowed() {
        // Without RECORD_AUDIO, confirming the dialog queues no download request.
        activity.findViewById(R.id.cmdDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calling onRequestPermissionsResult directly with request code 1 and a granted result
        // plays the part of the user allowing access, and the download request is then queued.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(dm).getRequestCount());
    }
}
