/*
 * Tests the short-lesson detail screen, opened with the same extras the lookup screen sends.
 * Opening it records the lesson as the last one for its topic key and in the read list, and back
 * finishes the screen. The play button plays a local file in the American English folder when one
 * exists, otherwise it streams the URL. A source that fails to open leaves no player and shows a
 * dialog, and the next tap tries again. The tests read the activity's player field directly to
 * check its data source and playing state.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShortLessonDetailVCTest {
    /**
     * Sent as audio_url; its last segment, story_5.mp3, is the file name the screen looks for
     * locally.
     */
    private static final String URL = "http://audio.example/stories/story_5.mp3";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
    }

    /** Starts the screen as ShortLessonLookupVC does. */
    private ShortLessonDetailVC open() {
        Intent intent = new Intent(context, ShortLessonDetailVC.class)
                .putExtra("LessonID", 5).putExtra("LessonType", 0).putExtra("Title", "Looking at the Moon")
                .putExtra("content_path", "data/stories/5.txt").putExtra("audio_url", URL)
                .putExtra("Topic", "ast").putExtra("Read", true);
        return Robolectric.buildActivity(ShortLessonDetailVC.class, intent).setup().get();
    }

    private static int icon(ShortLessonDetailVC detail) {
        ImageButton play = detail.findViewById(R.id.imgPlay);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingRecordsTheVisitForTheListAndBackCloses() {
        ShortLessonDetailVC detail = open();
        // The topic extra "ast" becomes the key SHORT_STORY_ast, and lesson id 5 is stored under
        // it.
        assertEquals(5, EnglishSpeakingUtils.newsDb.getLastLessonId("SHORT_STORY_ast"));
        // The visit adds id 5 to the short-story ids exactly once.
        assertEquals(Arrays.asList(5), EnglishSpeakingUtils.newsDb.getShortStoryLessonIds());

        detail.findViewById(R.id.relBack).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void playsTheDownloadedFileElseStreamsTheUrlAndPausesOnTheNextTap() throws Exception {
        // Every source reports a 1000 ms duration, so both the streamed and the local source can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        ShortLessonDetailVC detail = open();
        detail.findViewById(R.id.imgPlay).performClick();
        // The stream prepares asynchronously, so the looper is idled before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(context, Uri.parse(URL)), shadowOf(detail.player).getDataSource());
        assertTrue(detail.player.isPlaying());
        assertEquals(R.drawable.pause_blue, icon(detail));
        // The second tap pauses playback and puts the play icon back.
        detail.findViewById(R.id.imgPlay).performClick();
        assertFalse(detail.player.isPlaying());
        assertEquals(R.drawable.play_blue, icon(detail));

        // A file named after the URL's last segment, in the folder named by americanEnglishKey,
        // makes a new screen play it instead of the URL.
        File audio = new File(context.getExternalFilesDir(null), EnglishSpeakingUtils.americanEnglishKey + "/story_5.mp3");
        audio.getParentFile().mkdirs();
        audio.createNewFile();
        // A new screen is opened so the local file is looked up again on the next tap.
        detail = open();
        detail.findViewById(R.id.imgPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(detail.player).getDataSource());
        assertTrue(detail.player.isPlaying());
    }

    @Test
    public void aSourceThatCannotOpenShowsAMessageAndTheNextTapTriesAgain() throws Exception {
        // Setting the URL as a data source throws an IOException, so this open fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(URL)), new IOException("offline"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShortLessonDetailVC detail = open();
        detail.findViewById(R.id.imgPlay).performClick();
        // After the failure the player field stays null and a message dialog is showing.
        assertNull(detail.player);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        File audio = new File(context.getExternalFilesDir(null), EnglishSpeakingUtils.americanEnglishKey + "/story_5.mp3");
        audio.getParentFile().mkdirs();
        audio.createNewFile();
        // On the same screen, the next tap finds the local file and plays it.
        detail.findViewById(R.id.imgPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.player.isPlaying());
    }
}
