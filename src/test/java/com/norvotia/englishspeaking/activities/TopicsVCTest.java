/*
 * Checks that the topic screen opens LessonLookupVC in two ways. Some rows pass list_type 2 with
 * the topic's display name; others pass list_type 1 with a numeric topic_id. The All Conversations
 * row passes "*" as its topic name, and the back view finishes the screen.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicsVCTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
    }

    @Test
    public void rowsOpenLessonListsByTopicNameOrTopicId() {
        TopicsVC activity = Robolectric.buildActivity(TopicsVC.class).setup().get();
        // Idling the main looper runs the work the screen posted at start, before its views are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Topics", ((TextView) activity.findViewById(R.id.txtNavTitle)).getText().toString());

        activity.findViewById(R.id.relScienceTech).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LessonLookupVC.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("list_type", -1));
        assertEquals("Science & Technology", intent.getStringExtra("topic"));

        activity.findViewById(R.id.relAllConversations).performClick();
        // Only the topic extra is checked here; this row reaches the same list by name, as Science
        // & Technology does.
        assertEquals("*", shadowOf(activity).getNextStartedActivity().getStringExtra("topic"));

        activity.findViewById(R.id.relPastimes).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("list_type", -1));
        assertEquals(3, intent.getIntExtra("topic_id", -1));

        activity.findViewById(R.id.relBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
