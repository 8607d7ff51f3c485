/*
 * Checks that the story tag screen sends each tag to the short lesson list with that tag's topic
 * code and title, and with fixed zeros for lesson type, favourite and category. The first recorded
 * intent is then used to open ShortLessonLookupVC, to see that its topic really selects lessons
 * from the test database. The test ends by checking that back closes the tag screen.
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
public class StoryTagsVCTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
    }

    @Test
    public void eachTagOpensTheStoryListWithItsTopic() {
        // StartScreen row 1 starts it with no extras.
        StoryTagsVC tags = Robolectric.buildActivity(StoryTagsVC.class).setup().get();
        assertEquals("Topics", ((TextView) tags.findViewById(R.id.txtNavTitle)).getText().toString());

        // Each entry holds the view to click, the expected Topic extra and the expected Title
        // extra; All Stories passes an empty topic.
        Object[][] rows = {{R.id.relNature, "nat", "Nature"}, {R.id.relJob, "occ", "Work And Job"},
                {R.id.relAllStories, "", "All Stories"}};
        Intent natureIntent = null;
        for (Object[] row : rows) {
            tags.findViewById((Integer) row[0]).performClick();
            Intent intent = shadowOf(tags).getNextStartedActivity();
            assertEquals(ShortLessonLookupVC.class.getName(), intent.getComponent().getClassName());
            assertEquals(row[1], intent.getStringExtra("Topic"));
            assertEquals(row[2], intent.getStringExtra("Title"));
            assertEquals(0, intent.getIntExtra("LessonType", -1));
            assertEquals(0, intent.getIntExtra("Favorite", -1));
            assertEquals("0", intent.getStringExtra("Category"));
            // Keeps the first intent, which comes from Nature, to open the list with below.
            if (natureIntent == null) {
                natureIntent = intent;
            }
        }

        ShortLessonLookupVC list = Robolectric.buildActivity(ShortLessonLookupVC.class, natureIntent).setup().get();
        // Idling runs the work the list posted, so the adapter is filled before its count is read;
        // Nature has 3 lessons in the test data.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.lessonList.getAdapter().getCount());

        tags.findViewById(R.id.relBack).performClick();
        assertTrue(tags.isFinishing());
    }
}
