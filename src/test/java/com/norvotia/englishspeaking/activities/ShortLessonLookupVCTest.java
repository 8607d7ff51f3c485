/*
 * Robolectric tests for the short-story list activity. Each test installs the test databases,
 * starts the list with the extras StoryTagsVC sends, drains the main looper, and then reads the
 * ListView's adapter and on-screen rows directly. Tests cover filtering by topic and by search
 * text, and tapping a row through to ShortLessonDetailVC. They also check read and last-read marks
 * that only show after the detail activity has been started and the list reopened. Audio downloads
 * go through the activity's DownloadManager, with a background DownloadProgress thread posting
 * percentages to the main looper. Deletion goes through a yes/no dialog.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.FullCursorDownloadManager;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import model.Lesson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortLessonLookupVCTest {
    /**
     * Runs before each test and ahead of any launch, because the list and
     * EnglishSpeakingUtils.newsDb are read from the installed databases.
     */
    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
    }

    /** Starts the list as StoryTagsVC does. */
    private static ShortLessonLookupVC open(String topic) {
        // Lesson type 0 is the type every list test uses; only
        // anotherLessonTypeOpensEmptyEvenWithALastReadStory passes a different one (99).
        return open(topic, 0);
    }

    private static ShortLessonLookupVC open(String topic, int lessonType) {
        // Category and Favorite are the same for every test, so only Topic and LessonType change
        // what is listed. An empty Topic gives all 11 stories.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShortLessonLookupVC.class)
                .putExtra("LessonType", lessonType).putExtra("Category", "0").putExtra("Favorite", 0)
                .putExtra("Topic", topic).putExtra("Title", "Title");
        // setup() takes the activity through create, start and resume. Idling the looper then runs
        // whatever the activity posted, so rows exist before the tests read child views.
        ShortLessonLookupVC list = Robolectric.buildActivity(ShortLessonLookupVC.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> titles(ShortLessonLookupVC list) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter rather than child views, so items scrolled off screen are counted too,
        // and the result follows the current search filter.
        for (int i = 0; i < list.lessonList.getAdapter().getCount(); i++) {
            titles.add(((Lesson) list.lessonList.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static View row(ShortLessonLookupVC list, int position) {
        // getChildAt indexes on-screen children only, so the adapter position is shifted by the
        // first visible position. At the top of the list the two are equal; a row that is off
        // screen gives null.
        return list.lessonList.getChildAt(position - list.lessonList.getFirstVisiblePosition());
    }

    private static int drawableId(View view) {
        // The resource id the background was created from lets tests tell the cloud-download icon
        // from the delete icon.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Lets the download thread post its progress and runs it, until the first row shows the text. */
    private static void idleUntilRowShows(ShortLessonLookupVC list, String text) throws InterruptedException {
        // The view is fetched once, and the loop keeps reading this same TextView.
        TextView progress = row(list, 0).findViewById(R.id.text_progress);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The poller posts on every pass, so its tasks are run one at a time.
        long end = System.currentTimeMillis() + 10000;
        while (!text.equals(progress.getText().toString()) && System.currentTimeMillis() < end) {
            // An empty queue only means the download thread has not posted yet, so the loop sleeps
            // 1 ms to let it run rather than spinning.
            if (looper.isIdle()) Thread.sleep(1);
            else looper.runOneTask();
        }
        assertEquals(text, progress.getText().toString());
    }

    @Test
    public void listHoldsTheStoriesTaggedWithTheTopicAndABannerSlot() {
        // Adapter order is the order asserted here. "A Walk in the Forest" is in both nat and env,
        // which the read-state test relies on.
        assertEquals(Arrays.asList("The Lost Puppy", "A Walk in the Forest", "A Trip to the Mountains"),
                titles(open("nat")));
        assertEquals(Arrays.asList("A Walk in the Forest", "Saving the River"), titles(open("env")));
        ShortLessonLookupVC all = open("");
        assertEquals(11, all.lessonList.getAdapter().getCount());

        // The stand-in never fills the banner, so it is hidden again.
        LinearLayout ads = all.findViewById(R.id.adViewContainer);
        // The banner container keeps exactly one child, which ends up GONE.
        assertEquals(1, ads.getChildCount());
        assertEquals(View.GONE, ads.getChildAt(0).getVisibility());
    }

    @Test
    public void anotherLessonTypeOpensEmptyEvenWithALastReadStory() {
        // A last-visit value is stored for the nat topic, yet lesson type 99 still lists nothing.
        EnglishSpeakingUtils.newsDb.saveConvoLastVisit("SHORT_STORY_nat", 2);
        assertEquals(0, open("nat", 99).lessonList.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByTitleIgnoringCase() {
        ShortLessonLookupVC list = open("nat");
        EditText search = list.findViewById(R.id.txtSearch);
        // The filter reacts to each text change. "FOREST" in capitals still matches one title,
        // "zebra" matches none, and empty text brings back all 3.
        search.setText("FOREST");
        assertEquals(Arrays.asList("A Walk in the Forest"), titles(list));
        search.setText("zebra");
        assertEquals(0, list.lessonList.getAdapter().getCount());
        search.setText("");
        assertEquals(3, list.lessonList.getAdapter().getCount());
    }

    @Test
    public void tappingAStoryOpensItsTextAndAudio() {
        // The first row of topic "foo" is lesson 3. The intent carries its id, the type and topic
        // of the list, its audio URL, and Read set to true.
        ShortLessonLookupVC list = open("foo");
        row(list, 0).findViewById(R.id.relText).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ShortLessonDetailVC.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("LessonID", 0));
        assertEquals(0, intent.getIntExtra("LessonType", -1));
        assertEquals("foo", intent.getStringExtra("Topic"));
        assertEquals("http://audio.example/stories/story_3.mp3", intent.getStringExtra("audio_url"));
        assertTrue(intent.getBooleanExtra("Read", false));

        // Starting the detail activity with that same intent shows that LessonID alone is enough
        // for it to load the title and text.
        ShortLessonDetailVC detail = Robolectric.buildActivity(ShortLessonDetailVC.class, intent).setup().get();
        assertEquals("Grandma's Apple Pie",
                ((TextView) detail.findViewById(R.id.txtNavTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtContent)).getText().toString()
                .contains("the best apple pie in the village"));
    }

    @Test
    public void visitedStoryShowsAsReadEverywhereAndAsLastReadInItsTopic() {
        ShortLessonLookupVC list = open("nat");
        // Tapping the title of row 1 and then starting the detail activity with the recorded
        // intent is what marks the story read; the list is reopened to pick that up.
        row(list, 1).findViewById(R.id.toptext).performClick();
        Robolectric.buildActivity(ShortLessonDetailVC.class, shadowOf(list).getNextStartedActivity()).setup();

        list = open("nat");
        TextView forest = row(list, 1).findViewById(R.id.toptext);
        // A null typeface counts as normal style. The read story is not bold, while the unread
        // puppy row above it still is.
        assertEquals(Typeface.NORMAL, forest.getTypeface() == null ? Typeface.NORMAL : forest.getTypeface().getStyle());
        assertEquals(Color.parseColor("#87B5F3"), forest.getCurrentTextColor());
        // The green background marks the last-read story of this topic; the other rows stay white.
        assertEquals(Color.rgb(208, 255, 208), ((ColorDrawable) row(list, 1).getBackground()).getColor());
        TextView puppy = row(list, 0).findViewById(R.id.toptext);
        assertEquals(Typeface.BOLD, puppy.getTypeface().getStyle());
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, 0).getBackground()).getColor());

        // Another topic holding the same story shows it read but not last read.
        list = open("env");
        assertEquals(Color.parseColor("#87B5F3"),
                ((TextView) row(list, 0).findViewById(R.id.toptext)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, 0).getBackground()).getColor());
    }

    @Test
    @Config(shadows = FullCursorDownloadManager.class)
    public void downloadShowsPercentInTheRowThenTheDeleteIcon() throws Exception {
        // Only this test grants RECORD_AUDIO before tapping the download button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShortLessonLookupVC list = open("ani");
        // The adapter's Lesson object is kept so the test can check that progressText and
        // audioDownloaded are updated on the item itself, not only in the row.
        Lesson puppy = (Lesson) list.lessonList.getAdapter().getItem(0);
        row(list, 0).findViewById(R.id.btn_download).performClick();

        ShadowDownloadManager dm = shadowOf(list.downloadManager);
        // One tap queues exactly one request.
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        assertEquals("http://audio.example/stories/story_1.mp3", shadowRequest.getUri().toString());
        // The destination is a folder named by americanEnglishKey, and the file name is the last
        // segment of the audio URL.
        assertTrue(shadowRequest.getDestination().getPath()
                .endsWith("/" + EnglishSpeakingUtils.americanEnglishKey + "/story_1.mp3"));
        assertEquals("The Lost Puppy", shadowRequest.getTitle().toString());

        // "0 %" shows before any status or byte counts have been set on the request.
        idleUntilRowShows(list, "0 %");

        shadowRequest.setStatus(DownloadManager.STATUS_RUNNING);
        // 1500 of 6000 bytes is 1500 * 100 / 6000 = 25, which shows as "25 %".
        shadowRequest.setBytesSoFar(1500);
        shadowRequest.setTotalSize(6000);
        idleUntilRowShows(list, "25 %");
        assertEquals("25 %", puppy.progressText);
        assertFalse(puppy.audioDownloaded);

        shadowRequest.setBytesSoFar(6000);
        // Bytes are set before the status, so the pass that sees success also sees 6000 of 6000,
        // which is 100 %. Success then sets audioDownloaded and swaps in the delete icon.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleUntilRowShows(list, "100 %");
        assertTrue(puppy.audioDownloaded);
        assertEquals(R.drawable.delete_file, drawableId(row(list, 0).findViewById(R.id.btn_download)));
    }

    @Test
    @Config(shadows = FullCursorDownloadManager.class)
    public void pollerEndsWhenTheDownloadFailsOrIsGone() throws Exception {
        ShortLessonLookupVC list = open("ani");
        // The request is queued through the activity's own manager and then marked failed. failed
        // + 1 is an id that was never queued.
        long failed = list.downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://audio.example/a.mp3")));
        shadowOf(shadowOf(list.downloadManager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : new long[]{failed, failed + 1}) {
            // Row 0 and a null last argument are passed to DownloadProgress. A thread still alive
            // after the 5-second join means the poller did not stop for that status.
            Thread poller = new Thread(new DownloadProgress(list, 0, id, null));
            poller.start();
            poller.join(5000);
            assertFalse(poller.isAlive());
        }
    }

    @Test
    public void downloadedAudioIsDeletedOnlyAfterYes() throws Exception {
        // The file is made before the list opens, so row 0 starts with the delete icon. This shows
        // the list checks for the file when it loads.
        File audio = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                EnglishSpeakingUtils.americanEnglishKey + "/story_1.mp3");
        audio.getParentFile().mkdirs();
        audio.createNewFile();
        ShortLessonLookupVC list = open("ani");
        View button = row(list, 0).findViewById(R.id.btn_download);
        assertEquals(R.drawable.delete_file, drawableId(button));

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.exists());

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.exists());
        assertEquals(R.drawable.cloud_download, drawableId(button));
        assertFalse(((Lesson) list.lessonList.getAdapter().getItem(0)).audioDownloaded);
    }
}
