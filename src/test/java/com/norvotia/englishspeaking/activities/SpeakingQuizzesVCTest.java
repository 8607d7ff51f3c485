/*
 * Checks the sentence quiz topic list, where each row is locked, current or completed according to
 * the progress number stored through EnglishSpeakingUtils.setSentenceBuilding. setUp installs the
 * test databases and keeps the context, which the test later uses to change that progress. row
 * builds a row view through the list's adapter, and assertRow checks that row's title, status text
 * and background resource. The one test clicks rows and reads back the intent each click started,
 * if there was one.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import app.database.EnglishSpeakingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpeakingQuizzesVCTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
    }

    private static View row(SpeakingQuizzesVC activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        // Passing no view to reuse makes the adapter build a new row from the current state, and
        // clicks on that row run the listeners the adapter attached.
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertRow(View row, String title, String status, int background) {
        assertEquals(title, ((TextView) row.findViewById(R.id.toptext)).getText().toString());
        assertEquals(status, ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
        // The background is identified by the drawable resource it was created from, read through
        // the Robolectric shadow, because two drawables cannot simply be compared.
        assertEquals(background, shadowOf(row.findViewById(R.id.relRowContent).getBackground()).getCreatedFromResId());
    }

    @Test
    public void onlyTheCurrentTopicOpensAndAFinishedOneUnlocksTheNext() {
        ActivityController<SpeakingQuizzesVC> controller = Robolectric.buildActivity(SpeakingQuizzesVC.class).setup();
        SpeakingQuizzesVC activity = controller.get();
        assertEquals("Sentence Quiz", ((TextView) activity.findViewById(R.id.txtNavTitle)).getText().toString());
        assertEquals(3, ((ListView) activity.findViewById(R.id.lstList)).getAdapter().getCount());
        assertRow(row(activity, 0), "Greetings", "In progress", R.drawable.speakingtopic_current);
        assertRow(row(activity, 1), "At the Restaurant", "Not done yet", R.drawable.speakingtopic_disable);

        row(activity, 1).findViewById(R.id.relRowContent).performClick();
        // A locked row starts nothing, so getNextStartedActivity returns null. That call also
        // consumes any intent it returns, so each later check sees only the intent from the latest
        // click.
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(activity, 0).findViewById(R.id.relRowContent).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpeakingQuizDetailsVC.class.getName(), intent.getComponent().getClassName());
        assertEquals("greetings", intent.getStringExtra("topic_id"));
        assertEquals("Greetings", intent.getStringExtra("title"));
        assertEquals(0, intent.getIntExtra("topic_order", -1));

        // Finishing the topic stores the next order; coming back shows it unlocked.
        EnglishSpeakingUtils.setSentenceBuilding(context, 1);
        // Pausing and resuming the same activity lets it read the stored progress again. With
        // progress 1, row 0 turns completed, row 1 turns current and row 2 stays locked.
        controller.pause().resume();
        assertRow(row(activity, 0), "Greetings", "Completed", R.drawable.speakingtopic_enable);
        assertRow(row(activity, 1), "At the Restaurant", "In progress", R.drawable.speakingtopic_current);
        assertRow(row(activity, 2), "Shopping", "Not done yet", R.drawable.speakingtopic_disable);
        row(activity, 0).findViewById(R.id.relRowContent).performClick();
        // A completed row opens nothing either; only the current row starts the details screen,
        // which receives that row's order.
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(activity, 1).findViewById(R.id.relRowContent).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("restaurant", intent.getStringExtra("topic_id"));
        assertEquals(1, intent.getIntExtra("topic_order", -1));
    }
}
