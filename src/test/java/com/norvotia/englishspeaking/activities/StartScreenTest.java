/*
 * Tests the start screen: what it prepares at launch, the menu rows and buttons that open other
 * screens, and how it recovers when copying a bundled database fails partway. Each setUp launches
 * a StartScreen and idles the main looper, so work it posted has run before any assertion.
 * RunsOutOfSpace is a Robolectric AssetManager shadow that makes reading one named asset throw
 * after its first chunk. It is enabled only for the one test that needs it.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.ListView;

import app.database.EnglishSpeakingUtils;

import com.android.billingclient.api.BillingClient;
import com.norvotia.englishspeaking.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private StartScreen screen;

    @Before
    public void setUp() {
        BillingClient.resetForTest();
        screen = Robolectric.buildActivity(StartScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPreparesFoldersDatabasesAndStoresUnpaid() {
        File ext = screen.getExternalFilesDir(null);
        for (String folder : new String[]{EnglishSpeakingUtils.learningSpeakingKey,
                EnglishSpeakingUtils.sentencesKey, EnglishSpeakingUtils.recordingNewsKey5, EnglishSpeakingUtils.videoPrefix + 4}) {
            // Each key names a folder made under the app's external files directory. The folder
            // name is the assertion message, so a failure says which folder is missing.
            assertTrue(folder, new File(ext, folder).isDirectory());
        }
        for (String db : new String[]{"englishtalk5.db", "words2.db", "news3.db"}) {
            assertTrue(db, new File(screen.getFilesDir(), db).exists());
        }
        // Writing a variable and reading it back shows that newsDb is open and writable after
        // start.
        EnglishSpeakingUtils.newsDb.setVar("K", "V");
        assertEquals("V", EnglishSpeakingUtils.newsDb.getVar("K"));
        // The flag is set to 1 and the screen is launched again; reading 0 afterwards shows that
        // every start stores the unpaid state.
        EnglishSpeakingUtils.setHideAds(screen, 1);
        Robolectric.buildActivity(StartScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, EnglishSpeakingUtils.getHideAds(screen));
    }

    @Test
    public void eachRowOpensItsScreenWithItsExtras() {
        // Each entry gives the screen expected at that menu position, the name of an int extra to
        // check or null, and that extra's expected value. A null name means the intent must carry
        // no extras.
        Object[][] rows = {
                {SpeakingTopicsVC.class, null, 0}, {SpeakingQuizzesVC.class, null, 0},
                {StoryTagsVC.class, null, 0}, {TopicsVC.class, null, 0},
                {LessonLookupVC.class, "list_type", 3}, {ReadingTestsVC.class, null, 0},
                {FindWordViaClueVC.class, null, 0}, {VocabListVC.class, null, 0},
                {SentenceTopicsVC.class, null, 0}, {SentenceQuizVC.class, "quiz_type", 0},
                {DailySentencesVC.class, null, 0}, {SlangVC.class, null, 0},
                {HangmanVC.class, "wordset", 0}, {VocabListeningTestVC.class, "wordset", 0},
                {RemoveAdsVC.class, null, 0}};
        ListView list = screen.findViewById(R.id.lstMenu);
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            // performItemClick with a null view calls the list's item click listener, using the
            // index as both position and id.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) rows[i][0]).getName(), started.getComponent().getClassName());
            if (rows[i][1] != null) {
                assertEquals(rows[i][2], started.getIntExtra((String) rows[i][1], -1));
            } else {
                assertTrue(started.getExtras() == null || started.getExtras().isEmpty());
            }
        }
    }

    @Test
    public void removeAdsButtonAndShareChooser() {
        screen.findViewById(R.id.btnRemoveAds).performClick();
        assertEquals(RemoveAdsVC.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose text must contain the app's store id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.norvotia.englishspeaking"));
    }

    @Test
    @Config(shadows = RunsOutOfSpace.class)
    public void aDatabaseCopyThatFailsPartwayIsMadeAgainAtTheNextStart() {
        // Deleting the copy makes the next launch copy words2.db from the assets again, this time
        // through the failing stream.
        new File(screen.getFilesDir(), "words2.db").delete();
        RunsOutOfSpace.asset = "data/words2.db";
        // finally clears the failing asset even if the launch throws, so the next launch reads the
        // file whole.
        try {
            Robolectric.buildActivity(StartScreen.class).setup();
        } finally {
            RunsOutOfSpace.asset = null;
        }
        Robolectric.buildActivity(StartScreen.class).setup();
        // After the clean launch, the words database is reopened and holds the 5 topic sentences
        // of the test data. This shows the partial file was replaced by a full copy.
        EnglishSpeakingUtils.initWordsDb(screen);
        assertEquals(5, EnglishSpeakingUtils.wordsDb.getTopicSentences().size());
    }

    /** Fails the read of one asset after its first chunk, as a copy does when storage runs out. */
    @Implements(AssetManager.class)
    public static class RunsOutOfSpace extends ShadowArscAssetManager14 {
        /**
         * Path of the asset whose stream fails; while it is null, every asset reads normally.
         */
        static String asset;
        @RealObject
        private AssetManager real;

        @Implementation
        protected InputStream open(String name) throws IOException {
            // Calling the two-argument overload on the real object reads the asset without coming
            // back into this shadowed method.
            InputStream in = real.open(name, AssetManager.ACCESS_STREAMING);
            return !name.equals(asset) ? in : new FilterInputStream(in) {
                private int reads;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // The first read passes and every later read throws, so a copy done in chunks
                    // writes only part of the file.
                    if (reads++ > 0) throw new IOException("No space left on device");
                    return super.read(b, off, len);
                }
            };
        }
    }
}
