/*
 * Exercises the reading-test list screen: the one-time welcome page, row styling by stored
 * progress, which rows open the detail screen, and how finishing a quiz moves progress on. Each
 * test installs the test databases, seeds the current reading id through EnglishSpeakingUtils, and
 * builds the activity with an empty intent. Rows are inspected by asking the list adapter for
 * fresh views. Taps go through performItemClick, and the shadow's next started activity is read
 * back, so a null result means the row opened nothing.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
public class ReadingTestsVCTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The returned Context is kept so tests can read and write stored values such as the
        // welcome flag and the reading id.
        context = TestDatabases.install();
    }

    /** StartScreen's row 20 passes no extras. */
    private static ActivityController<ReadingTestsVC> start() {
        // setup() runs create, start and resume, so the screen is live; tests that need to pause
        // and resume keep the controller rather than only the activity.
        return Robolectric.buildActivity(ReadingTestsVC.class, new Intent()).setup();
    }

    private static View row(ReadingTestsVC activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        // A null convertView makes the adapter inflate a new row, so each check sees the styling
        // for that position alone and never a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static int background(View row) {
        // The cast expects the container background to be a plain colour drawable; getColor
        // returns ARGB, which is why expected values carry the 0xFF alpha prefix.
        return ((ColorDrawable) row.findViewById(R.id.relContainer).getBackground()).getColor();
    }

    private static TextView title(View row) {
        return row.findViewById(R.id.txtTitle);
    }

    /** Taps the row and returns the intent it started, or null. */
    private static Intent tap(ReadingTestsVC activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        // The clicked view is a freshly built row; position and id are both the row index.
        list.performItemClick(row(activity, position), position, position);
        // getNextStartedActivity removes the intent it returns, so each tap sees only what it
        // started itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void welcomePageShowsOnceThenTheList() {
        ReadingTestsVC first = start().get();
        // On a first launch the flipper shows child 0, the welcome page.
        assertEquals(0, ((ViewFlipper) first.findViewById(R.id.viewFlipper)).getDisplayedChild());
        first.findViewById(R.id.btnStart).performClick();
        assertEquals(1, ((ViewFlipper) first.findViewById(R.id.viewFlipper)).getDisplayedChild());
        // Pressing start stores the flag as the string "1", which a later launch reads to open
        // directly on child 1.
        assertEquals("1", EnglishSpeakingUtils.getStringValue(context, "elearning_reading_welcome"));

        ReadingTestsVC again = start().get();
        assertEquals(1, ((ViewFlipper) again.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertEquals(3, ((ListView) again.findViewById(R.id.lstList)).getCount());
    }

    @Test
    public void rowsColouredByProgressAndOnlyFinishedAndCurrentOpen() {
        // Rows below the stored id count as finished and the row at the id is current, so id 1
        // gives row 0 finished, row 1 current and row 2 still ahead.
        EnglishSpeakingUtils.setAesReadingId(context, 1);
        ReadingTestsVC activity = start().get();

        assertEquals(0xFF0CE39E, background(row(activity, 0)));
        View current = row(activity, 1);
        assertEquals(0xFFF7AE10, background(current));
        assertEquals(Typeface.BOLD, title(current).getTypeface().getStyle());
        View future = row(activity, 2);
        assertEquals(0xFFFFFFFF, background(future));
        assertEquals(0xFFD5D5D5, title(future).getCurrentTextColor());

        Intent finished = tap(activity, 0);
        assertEquals(ReadingTestDetailVC.class.getName(), finished.getComponent().getClassName());
        assertEquals(1, finished.getIntExtra("quiz_id", -1));
        assertEquals("A Day at the Market", finished.getStringExtra("title"));
        assertEquals(2, tap(activity, 1).getIntExtra("quiz_id", -1));
        // A row beyond the current one starts no activity.
        assertNull(tap(activity, 2));
    }

    @Test
    public void completingATestUnlocksTheNextInTheList() {
        EnglishSpeakingUtils.setAesReadingId(context, 1);
        ActivityController<ReadingTestsVC> list = start();
        // Opening the current test yields the intent the detail screen is then built from.
        Intent second = tap(list.get(), 1);
        // Pausing here lets resume() below act as returning from the quiz.
        list.pause();

        // The detail screen's own test helper answers the quiz; its activity field must be set
        // before takeTest is called.
        ReadingTestDetailVCTest quiz = new ReadingTestDetailVCTest();
        quiz.activity = Robolectric.buildActivity(ReadingTestDetailVC.class, second).setup().get();
        quiz.takeTest(new String[]{"lighthouse", "coast", "night", "storm", "boat"},
                new boolean[]{true, false, false, true},
                new String[]{"On a rock near the coast", "Forty years", "A small boat", "A museum"});
        // A passing set of answers moves the stored id from 1 to 2.
        assertEquals(2, EnglishSpeakingUtils.getAesReadingId(context));

        // On resume the list reflects id 2: row 1 is now finished, and row 2 is current and opens
        // quiz 3.
        list.resume();
        assertEquals(0xFF0CE39E, background(row(list.get(), 1)));
        assertEquals(0xFFF7AE10, background(row(list.get(), 2)));
        assertEquals(3, tap(list.get(), 2).getIntExtra("quiz_id", -1));
    }

    @Test
    public void comingSoonFollowsTheLastFinishedTestAndDoesNotOpen() {
        // Id 3 marks all three tests finished, so the adapter adds a fourth row after them.
        EnglishSpeakingUtils.setAesReadingId(context, 3);
        ReadingTestsVC activity = start().get();

        assertEquals(4, ((ListView) activity.findViewById(R.id.lstList)).getCount());
        assertEquals(0xFF0CE39E, background(row(activity, 2)));
        TextView soon = title(row(activity, 3));
        assertEquals("Coming soon", soon.getText().toString());
        assertEquals(0xFFD8D8D9, soon.getCurrentTextColor());
        // The coming-soon row starts nothing.
        assertNull(tap(activity, 3));
    }
}
