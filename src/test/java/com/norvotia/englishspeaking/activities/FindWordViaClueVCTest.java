/*
 * Checks the clue-guessing screen against the clue file it reads from assets, where each usable
 * line splits on "|" into columns: column 1 is the clue and column 6 its answer. The test finds
 * the right or a wrong button by comparing each button's text with that answer, clicks it, and
 * checks the colours, progress bar and continue panel. It also checks the saved position in the
 * "enspeaking" shared preferences. The activity is restarted with the same storage to check that
 * it resumes after the last right answer and that it reopens on the finish panel once every clue
 * is done.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FindWordViaClueVCTest {
    /**
     * The four buttons that choice() scans, in this order, for the right or a wrong answer.
     */
    private static final int[] ANSWER_BUTTONS = {R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4};

    /**
     * Clues in file order; the first assertion compares clue 0 with the shown clue, so the screen
     * is expected to keep that order.
     */
    private final List<String> clues = new ArrayList<>();
    /**
     * Keyed by clue text, so if a clue appeared twice only the answer from its later line would be
     * kept.
     */
    private final Map<String, String> answers = new HashMap<>();
    private FindWordViaClueVC activity;

    @Before
    public void setUp() throws Exception {
        Context context = TestDatabases.install();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("data/find_words_by_clue.txt")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Blank and "//" lines are skipped here, and the progress bar's maximum is
                // compared with clues.size(), so both sides must count clues the same way.
                if (!line.trim().isEmpty() && !line.trim().startsWith("//")) {
                    // split takes a regular expression, so the pipe is escaped; a line with fewer
                    // than seven columns throws ArrayIndexOutOfBoundsException before any test
                    // runs.
                    String[] columns = line.split("\\|");
                    clues.add(columns[1]);
                    answers.put(columns[1], columns[6]);
                }
            }
        }
        // Started only after the lists are built, since the first assertions compare the screen
        // with them.
        activity = start();
    }

    @Test
    public void wrongThenRightAnswerSavesProgressResumesAndFinishes() {
        assertEquals(clues.get(0), text(R.id.txtClue));
        assertEquals(clues.size(), progress().getMax());
        assertEquals(0, progress().getProgress());

        Button wrong = choice(false);
        wrong.performClick();
        assertEquals(R.drawable.button_bgr_red, shadowOf(wrong.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relContinue).getVisibility());
        // A wrong pick stores nothing; the empty string is saved()'s own default for a missing
        // key.
        assertEquals("", saved());

        Button right = choice(true);
        right.performClick();
        // Runs the work posted to the main looper, so the colour, panels and progress reflect the
        // right answer before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.button_bgr_green, shadowOf(right.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relContinue).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtFact).getVisibility());
        assertEquals(1, progress().getProgress());
        // The stored value is the zero-based index of the last clue answered right, so it is "0"
        // here while the progress bar already reads 1.
        assertEquals("0", saved());

        // Coming back resumes after the last right answer.
        activity = start();
        assertEquals(clues.get(1), text(R.id.txtClue));
        assertEquals(1, progress().getProgress());

        // Starts at 1 because clue 0 was answered before the restart; with 10 clues this clicks
        // nine right answers, each followed by Continue.
        for (int i = 1; i < clues.size(); i++) {
            choice(true).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.btnContinue).performClick();
        }
        assertEquals("You are a talented detective", text(R.id.txtClue));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relFinish).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnAnswer1).getVisibility());
        assertEquals(clues.size(), progress().getProgress());
        // The saved index stops at the last clue while progress counts answers, so with 10 clues
        // progress is 10 and the stored value is "9".
        assertEquals(String.valueOf(clues.size() - 1), saved());

        // A fresh start after finishing must open on the finish panel, not on a clue.
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relFinish).getVisibility());
    }

    private FindWordViaClueVC start() {
        // setup() takes the activity through create, start and resume; the idle then runs anything
        // posted while it loaded.
        FindWordViaClueVC started = Robolectric.buildActivity(FindWordViaClueVC.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private String saved() {
        return activity.getSharedPreferences("enspeaking", 0).getString("enspeaking_word_finder", "");
    }

    private ProgressBar progress() {
        return activity.findViewById(R.id.progressBar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With right true this returns the button whose text equals the current clue's answer; with
     * false it returns the first button whose text differs; it fails the test if no button fits.
     */
    private Button choice(boolean right) {
        String answer = answers.get(text(R.id.txtClue));
        for (int id : ANSWER_BUTTONS) {
            Button button = activity.findViewById(id);
            if (button.getText().toString().equals(answer) == right) {
                return button;
            }
        }
        throw new AssertionError("no such choice");
    }
}
