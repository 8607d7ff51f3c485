/*
 * Opens the lesson list screen with different list_type, topic and topic_id extras and reads the
 * lesson titles straight from the ListView adapter. The tests cover filtering by topic name, topic
 * id and grammar, case-insensitive search, and the extras passed to ConversationDetailVC when a
 * row is tapped. They also cover the download button, driven through a shadowed DownloadManager
 * and a DownloadTask poller thread, deleting audio after a confirm dialog, and the highlighting of
 * a visited lesson. setUp installs the test databases and local images before each test, and
 * tearDown resets Glide so image state does not carry into the next test.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.norvotia.englishspeaking.FullCursorDownloadManager;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import model.Lesson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.EnglishSpeakingUtils;

@RunWith(RobolectricTestRunner.class)
public class LessonLookupVCTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
        // Only the construction matters; the helper instance is not kept.
        new ConversationDetailVCTest.LocalImages(context, null);
    }

    @After
    public void tearDown() {
        // Glide holds a process-wide instance, so it is torn down after each test and the next
        // test starts without it.
        Glide.tearDown();
    }

    /**
     * A null topic or a topicId of zero or less leaves that key out of the intent entirely, rather
     * than putting in null or 0.
     */
    private static Intent listIntent(int listType, String topic, int topicId) {
        Intent intent = new Intent();
        intent.putExtra("list_type", listType);
        if (topic != null) intent.putExtra("topic", topic);
        if (topicId > 0) intent.putExtra("topic_id", topicId);
        return intent;
    }

    private static ActivityController<LessonLookupVC> start(Intent intent) {
        // Setting the class also retargets intents captured from other activities with
        // getNextStartedActivity, so they launch LessonLookupVC under the test application.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), LessonLookupVC.class);
        ActivityController<LessonLookupVC> controller = Robolectric.buildActivity(LessonLookupVC.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static List<String> titles(LessonLookupVC activity) {
        ListView list = activity.findViewById(R.id.lstList);
        List<String> titles = new ArrayList<>();
        // Titles come from adapter items rather than from row views, so rows scrolled off screen
        // still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Lesson) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /**
     * position is an adapter position; subtracting the first visible position turns it into a
     * child index. The idle first lets the list lay out its rows, and the result is null for a row
     * that is not on screen.
     */
    private static View row(LessonLookupVC activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * getDrawable returns a new object each call, so identity never matches; drawables loaded from
     * the same resource share one ConstantState, which is what is compared.
     */
    private static boolean shows(View button, int drawableId) {
        Drawable expected = button.getContext().getDrawable(drawableId);
        return button.getBackground().getConstantState() == expected.getConstantState();
    }

    @Test
    public void listsLessonsByTopicNameByTopicIdAndGrammar() {
        assertEquals(Arrays.asList("Ordering Coffee", "Cooking Dinner Together"),
                titles(start(listIntent(2, "Food", 0)).get()));
        // "*" as the topic lists every lesson of the list type, which is 14 in the test data.
        assertEquals(14, titles(start(listIntent(2, "*", 0)).get()).size());
        assertEquals(Arrays.asList("Asking for Directions", "At the Post Office"),
                titles(start(listIntent(1, null, 2)).get()));
        // StartScreen opens the grammar list with list_type 3 alone.
        LessonLookupVC grammar = start(listIntent(3, null, 0)).get();
        assertEquals(Arrays.asList("Using Articles", "The Present Perfect", "Making Comparisons"), titles(grammar));
        assertEquals("Grammar", ((TextView) row(grammar, 0).findViewById(R.id.bottomtext)).getText().toString());
    }

    @Test
    public void everyNameBasedTopicRowListsLessonsThatOpen() {
        TopicsVC topics = Robolectric.buildActivity(TopicsVC.class).setup().get();
        LessonLookupVC list = null;
        // Each topic row click starts a list screen; its intent is taken from TopicsVC and
        // launched through start(), and every list must have at least one lesson.
        for (int rowId : new int[] {R.id.relDailyLife, R.id.relEntertainment, R.id.relEnvironment, R.id.relFood,
                R.id.relHealth, R.id.relScienceTech, R.id.relShopping, R.id.relSpecialEvents, R.id.relSports,
                R.id.relTravel, R.id.relWeather, R.id.relSchoolLife, R.id.relJobs}) {
            topics.findViewById(rowId).performClick();
            list = start(shadowOf(topics).getNextStartedActivity()).get();
            assertFalse(titles(list).isEmpty());
        }
        // list still holds the screen from the last row clicked, relJobs, which has a single
        // lesson.
        assertEquals(Arrays.asList("A Job Interview"), titles(list));
        // Tapping the row title opens the lesson; its transcript start shows the detail screen
        // loaded that lesson.
        row(list, 0).findViewById(R.id.toptext).performClick();
        ConversationDetailVC detail = Robolectric.buildActivity(ConversationDetailVC.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.txtTranscript)).getText().toString()
                .startsWith("Manager: Please have a seat."));
    }

    @Test
    public void searchKeepsTitlesContainingTheTextIgnoringCase() {
        LessonLookupVC activity = start(listIntent(2, "*", 0)).get();
        EditText search = activity.findViewById(R.id.txtSearch);
        // The search text is upper case while the matching title is not, so this fails if matching
        // is case-sensitive.
        search.setText("TRAIN");
        assertEquals(Arrays.asList("At the Train Station"), titles(activity));
        // Clearing the search restores the full list of 14.
        search.setText("");
        assertEquals(14, titles(activity).size());
    }

    @Test
    public void openingARowPassesTheLessonToTheDetailScreen() {
        LessonLookupVC everyday = start(listIntent(1, null, 2)).get();
        row(everyday, 0).findViewById(R.id.toptext).performClick();
        Intent intent = shadowOf(everyday).getNextStartedActivity();
        assertEquals(ConversationDetailVC.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(1, extras.getInt("list_type"));
        assertEquals(303, extras.getInt("LessonID"));
        assertEquals(2, extras.getInt("topic_id"));
        assertEquals("Asking for Directions", extras.getString("title"));
        // The transcript, vocabulary and audio paths are all built from the lesson id 303 and a
        // folder chosen by the list type.
        assertEquals("data/everydayconvo/303.txt", extras.getString("transcript_path"));
        assertEquals("data/everydayconvo/303_vocab.txt", extras.getString("vocab_path"));
        assertEquals("http://audio.example/everyday_convo/303.mp3", extras.getString("audio_url"));

        LessonLookupVC food = start(listIntent(2, "Food", 0)).get();
        // The bottom text of a row opens the lesson too, just as the title does.
        row(food, 1).findViewById(R.id.bottomtext).performClick();
        extras = shadowOf(food).getNextStartedActivity().getExtras();
        assertEquals(102, extras.getInt("LessonID"));
        // Read is false because this lesson had not been opened before in this test.
        assertFalse(extras.getBoolean("Read"));
        assertEquals("Food", extras.getString("topic"));
        assertEquals("data/shortconvo/102.txt", extras.getString("transcript_path"));
        assertEquals("http://audio.example/short_convo/102.mp3", extras.getString("audio_url"));
    }
    @Test
    @Config(shadows = FullCursorDownloadManager.class)
    public void downloadShowsPercentInTheRowUntilDone() throws Exception {
        // The permission is granted before the download button is tapped.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LessonLookupVC activity = start(listIntent(3, null, 0)).get();
        // Row 1 of the grammar list is lesson 202, which the request title and URL below confirm.
        View button = row(activity, 1).findViewById(R.id.btn_download);
        button.performClick();

        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals("http://audio.example/short_convo_grammar/202.mp3", shadowOf(request).getUri().toString());
        assertEquals("The Present Perfect", shadowOf(request).getTitle().toString());
        // The file lands under eAmericanEnglish named by lesson id, the same layout the delete
        // test uses when it creates 101.mp3.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/eAmericanEnglish/202.mp3"));

        TextView progress = row(activity, 1).findViewById(R.id.text_progress);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 400 of 1000 bytes is shown as "40 %"; while the download runs, the button has not
        // switched to the delete icon.
        shadowOf(request).setBytesSoFar(400);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(1000);
        waitForText(looper, progress, "40 %");
        assertFalse(shows(button, R.drawable.delete_file));

        shadowOf(request).setBytesSoFar(1000);
        waitForText(looper, progress, "100 %");
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The poller stops at STATUS_SUCCESSFUL; run what it posted before that.
        Thread.sleep(50);
        while (!looper.isIdle()) looper.runOneTask();
        // Once the final posts have run, the row's button shows the delete icon.
        assertTrue(shows(button, R.drawable.delete_file));
    }

    @Test
    @Config(shadows = FullCursorDownloadManager.class)
    public void pollerEndsWhenTheDownloadFailsOrIsGone() throws Exception {
        LessonLookupVC activity = start(listIntent(3, null, 0)).get();
        // Called only to idle the looper and lay out the rows before the pollers run; the returned
        // view is not used.
        row(activity, 1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A real request is enqueued and marked failed; failed + 1 was never enqueued, so the
        // second pass polls an id the manager does not know.
        long failed = manager.enqueue(new DownloadManager.Request(Uri.parse("http://audio.example/a.mp3")));
        shadowOf(shadowOf(manager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : new long[]{failed, failed + 1}) {
            // Each poller runs on its own thread and gets up to five seconds; it must have ended
            // both for a failed download and for an unknown id.
            Thread poller = new Thread(new DownloadTask(activity, 1, id, null));
            poller.start();
            poller.join(5000);
            assertFalse(poller.isAlive());
        }
    }

    /** The poller posts on every pass, so tasks are run one at a time until the row shows the text. */
    private static void waitForText(ShadowLooper looper, TextView view, String text) throws Exception {
        // Ten-second deadline; when the looper has nothing queued, a 1 ms sleep gives the
        // background poller time to post its next update.
        long end = System.currentTimeMillis() + 10000;
        while (!text.contentEquals(view.getText())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(1);
            else looper.runOneTask();
        }
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAudio() throws Exception {
        // Creating the file at the download location before the screen opens makes the row start
        // with the delete icon.
        File audio = new File(context.getExternalFilesDir(null), "eAmericanEnglish/101.mp3");
        audio.getParentFile().mkdirs();
        assertTrue(audio.createNewFile());
        LessonLookupVC activity = start(listIntent(2, "Food", 0)).get();
        View button = row(activity, 0).findViewById(R.id.btn_download);
        assertTrue(shows(button, R.drawable.delete_file));

        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirm dialog must leave the file in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.exists());

        button.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the file and turns the button back into the download icon.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.exists());
        assertTrue(shows(button, R.drawable.cloud_download));
    }

    @Test
    public void visitedLessonIsHighlightedOnReturnAndShownReadLater() {
        ActivityController<LessonLookupVC> controller = start(listIntent(2, "Food", 0));
        LessonLookupVC food = controller.get();
        // Opens the second Food lesson, builds its detail screen, then pauses and resumes the list
        // so it redraws after the visit.
        row(food, 1).findViewById(R.id.toptext).performClick();
        Robolectric.buildActivity(ConversationDetailVC.class, shadowOf(food).getNextStartedActivity()).setup();
        controller.pause().resume();

        View visited = row(food, 1);
        // Only the visited row gets the highlight background and grey title; the unvisited row
        // stays white.
        assertEquals(Color.rgb(208, 255, 208), ((ColorDrawable) visited.getBackground()).getColor());
        assertEquals(Color.parseColor("#9CA3A3"), ((TextView) visited.findViewById(R.id.toptext)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(food, 0).getBackground()).getColor());

        // A later list of all topics reads the read mark back from news3.db.
        LessonLookupVC all = start(listIntent(2, "*", 0)).get();
        List<String> titles = titles(all);
        // The index in the adapter is used as the row position; there the read mark alone gives
        // the grey title but a white background.
        View read = row(all, titles.indexOf("Cooking Dinner Together"));
        assertEquals(Color.parseColor("#9CA3A3"), ((TextView) read.findViewById(R.id.toptext)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) read.getBackground()).getColor());
        // The detail screen also stores 102 as the last lesson under the key SHORT_CONVO_Food.
        assertEquals(102, EnglishSpeakingUtils.newsDb.getLastLessonId("SHORT_CONVO_Food"));
    }

}
