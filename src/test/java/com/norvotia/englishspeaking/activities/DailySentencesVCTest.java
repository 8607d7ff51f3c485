/*
 * Exercises the daily sentence screen, where the user rebuilds a shuffled sentence by clicking
 * word chips. Chips move from flowSource into flowTarget, and each finished answer is marked by
 * its text and the chip background. The score and the current sentence survive destroying and
 * rebuilding the activity through the controller. The list tab lists solved sentences with play
 * buttons. setScore 235 starts the screen at the last sentence, so completion can be tested
 * directly.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DailySentencesVCTest {

    /**
     * Kept so a test can take the activity through pause, stop and destroy, then build a new one
     * over the same stored state.
     */
    private ActivityController<DailySentencesVC> controller;
    private DailySentencesVC activity;

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
    }

    private void start() {
        controller = Robolectric.buildActivity(DailySentencesVC.class).setup();
        activity = controller.get();
    }

    /**
     * Visible chips' trimmed text, in layout order.
     */
    private List<String> chips(int flowId) {
        FlowLayout flow = activity.findViewById(flowId);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            View chip = flow.getChildAt(i);
            if (chip.getVisibility() == View.VISIBLE) words.add(((TextView) chip).getText().toString().trim());
        }
        return words;
    }

    /**
     * For each word, clicks the first visible source chip with that text; a word with no chip is
     * skipped silently.
     */
    private void build(List<String> words) {
        FlowLayout source = activity.findViewById(R.id.flowSource);
        for (String word : words) {
            for (int i = 0; i < source.getChildCount(); i++) {
                TextView chip = (TextView) source.getChildAt(i);
                if (chip.getVisibility() == View.VISIBLE && chip.getText().toString().trim().equals(word)) {
                    chip.performClick();
                    break;
                }
            }
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The drawable resource a target chip's background was created from: button3 after a wrong
     * answer, button4 after a right one.
     */
    private int chipArt(int index) {
        FlowLayout target = activity.findViewById(R.id.flowTarget);
        return shadowOf(target.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    @Test
    public void wrongOrderThenClearThenRightOrderIsScoredAndKeptAcrossRestart() {
        start();
        List<String> first = Arrays.asList("I", "drink", "a", "cup", "of", "tea", "every", "morning.");
        // The source order is shuffled, so both lists are sorted to compare just the words.
        List<String> shuffled = new ArrayList<>(chips(R.id.flowSource));
        Collections.sort(shuffled);
        List<String> sorted = new ArrayList<>(first);
        Collections.sort(sorted);
        assertEquals(sorted, shuffled);
        assertEquals("Score: 0", text(R.id.txtScore));

        List<String> reversed = new ArrayList<>(first);
        Collections.reverse(reversed);
        build(reversed);
        assertEquals("WRONG", text(R.id.text_info));
        assertEquals(R.drawable.button3, chipArt(0));
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());

        // After a wrong answer Clear moves all 8 chips back to the source.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, chips(R.id.flowTarget).size());
        assertEquals(8, chips(R.id.flowSource).size());

        build(first);
        assertEquals("CORRECT", text(R.id.text_info));
        assertEquals(R.drawable.button4, chipArt(0));
        assertEquals("Score: 1", text(R.id.txtScore));
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
        // Once the answer is correct, Clear leaves it in place.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(first, chips(R.id.flowTarget));

        // Next loads the second sentence's 7 chips into the source.
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(0, chips(R.id.flowTarget).size());
        assertEquals(7, chips(R.id.flowSource).size());

        // The new activity shows Score: 1 and the second sentence, so both were stored outside the
        // destroyed instance.
        controller.pause().stop().destroy();
        start();
        assertEquals("Score: 1", text(R.id.txtScore));
        List<String> second = new ArrayList<>(chips(R.id.flowSource));
        Collections.sort(second);
        assertEquals(Arrays.asList("She", "brother.", "her", "school", "to", "walks", "with"), second);
    }

    @Test
    public void listTabShowsSolvedSentencesWithPlayButtons() {
        start();
        build(Arrays.asList("I", "drink", "a", "cup", "of", "tea", "every", "morning."));
        activity.findViewById(R.id.txtList).performClick();

        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relEmpty).getVisibility());
        ListView list = activity.findViewById(R.id.lstList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("I drink a cup of tea every morning.",
                ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());

        // Every source gets 200 ms of media, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ImageButton play = row.findViewById(R.id.imgPlay);
        play.performClick();
        // While speaking, the row's button is disabled and shows the speaking icon.
        assertFalse(play.isEnabled());
        assertEquals(R.drawable.speaking, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lastSentenceCompletesTheQuiz() {
        // Score 235 puts the screen on the last sentence; answering it completes the quiz and
        // disables Next.
        EnglishSpeakingUtils.setScore(RuntimeEnvironment.getApplication(), 235);
        start();
        build(Arrays.asList("Good", "night", "and", "sleep", "well."));
        assertEquals("You have completed all the sentences.", text(R.id.text_info));
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());

        controller.pause().stop().destroy();
        start();
        assertEquals("You have completed all the sentences.", text(R.id.text_info));
        // After a restart the completed state holds: the message stays and the target area is
        // INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relTarget).getVisibility());
        activity.findViewById(R.id.txtList).performClick();
        // 236 rows: the 235 counted as solved plus the last one.
        assertEquals(236, ((ListView) activity.findViewById(R.id.lstList)).getAdapter().getCount());
    }

    @Test
    public void pronounceAfterTheLastAnswerPlaysThatSentence() {
        EnglishSpeakingUtils.setScore(RuntimeEnvironment.getApplication(), 235);
        start();
        build(Arrays.asList("Good", "night", "and", "sleep", "well."));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The first player created is checked as STARTED, showing that Pronounce plays a sentence
        // after the final answer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        activity.findViewById(R.id.btnPronounce).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
