/*
 * Drives the reading-test screen, whose ViewFlipper moves, as the assertions show, from vocabulary
 * (0) to fill-in blanks (1), true/false (2), multiple choice (3) and summary (4). The btnCheck
 * button starts a section, checks an answer and moves on, so helpers click it again after each
 * answer to get past the result. Blanks are filled by tapping the lesson text's ClickableSpans in
 * text order and then the answer button with the wanted word. Completion is read and written
 * through EnglishSpeakingUtils' reading id, which also decides whether the screen opens in review
 * mode.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import app.database.EnglishSpeakingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ReadingTestDetailVCTest {
    /**
     * Quiz 1's blank words in the order the blanks appear in the lesson text.
     */
    private static final String[] QUIZ1_BLANKS = {"market", "crowded", "fresh", "apples", "bargain"};

    private Context context;
    Activity activity;
    private ActivityController<ReadingTestDetailVC> controller;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
    }

    /**
     * Opens the screen with the quiz id and title extras and takes it through setup(); tests that
     * call it directly must destroy the screen themselves.
     */
    static ActivityController<ReadingTestDetailVC> start(int quizId, String title) {
        Intent intent = new Intent().putExtra("quiz_id", quizId).putExtra("title", title);
        return Robolectric.buildActivity(ReadingTestDetailVC.class, intent).setup();
    }

    private void open(int quizId) {
        controller = start(quizId, "Quiz " + quizId);
        activity = controller.get();
    }

    /** Lets each screen release its player. */
    @After
    public void tearDown() {
        // controller is set only by open(), so screens started through start() directly are not
        // torn down here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int section() {
        // The section number is the flipper's displayed child index.
        return ((ViewFlipper) view(R.id.viewFlipper)).getDisplayedChild();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static void idle() {
        // Moves the paused main looper's clock ahead five seconds and runs every task due by then,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Taps the blank-th blank of the lesson text, then the answer button that reads word. */
    private void fillBlank(int blank, String word) {
        TextView lesson = view(R.id.txtLessonContent);
        Spanned body = (Spanned) lesson.getText();
        // The TreeMap orders the spans by start offset, so index blank is the blank's position in
        // the text, whatever order getSpans returns; spans sharing a start would collapse into
        // one.
        Map<Integer, ClickableSpan> byStart = new TreeMap<>();
        for (ClickableSpan span : body.getSpans(0, body.length(), ClickableSpan.class)) {
            byStart.put(body.getSpanStart(span), span);
        }
        byStart.values().toArray(new ClickableSpan[0])[blank].onClick(lesson);
        ViewGroup buttons = view(R.id.relAnswerButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals(word)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no answer button " + word);
    }

    private void answerTrueFalse(boolean isTrue) {
        ((RadioGroup) view(R.id.radTFGroup)).check(isTrue ? R.id.radTFTrue : R.id.radTFFalse);
        click(R.id.btnCheck);
    }

    private void answerChoice(String choice) {
        for (int id : new int[]{R.id.txtQAAnswer1, R.id.txtQAAnswer2, R.id.txtQAAnswer3, R.id.txtQAAnswer4}) {
            if (text(id).equals(choice)) {
                click(id);
                click(R.id.btnCheck);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    private void passFillIn(String[] blanks) {
        // The first Check leaves vocabulary, the second grades the filled blanks, and the third
        // continues to true/false.
        click(R.id.btnCheck);
        for (int i = 0; i < blanks.length; i++) {
            fillBlank(i, blanks[i]);
        }
        click(R.id.btnCheck);
        click(R.id.btnCheck);
    }

    /** From the vocabulary page to the summary: the blanks right, then the given answers. */
    void takeTest(String[] blanks, boolean[] trueFalse, String[] choices) {
        // After each answer a further Check dismisses the result and moves to the next item or
        // section.
        passFillIn(blanks);
        for (boolean answer : trueFalse) {
            answerTrueFalse(answer);
            click(R.id.btnCheck);
        }
        for (String choice : choices) {
            answerChoice(choice);
            click(R.id.btnCheck);
        }
    }

    private boolean gold(int id) {
        // A star counts as gold only if its drawable was loaded from star_gold.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId() == R.drawable.star_gold;
    }

    @Test
    public void playerGetsTheTestsAudioUnplayedAndIsReleasedOnLeaving() throws Exception {
        ActivityController<ReadingTestDetailVC> screen = start(2, "The Old Lighthouse");
        activity = screen.get();
        ExoPlayer player = (ExoPlayer) ((PlayerView) view(R.id.playerView)).getPlayer();

        assertEquals("https://audio.example/reading_quizzes/2.mp3",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The audio is loaded but not set to play on its own.
        assertFalse(player.getPlayWhenReady());
        assertEquals("The Old Lighthouse", text(R.id.txtTitle));

        // ExoPlayer runs playback on its own looper thread; destroying the screen must release the
        // player so the thread ends within five seconds.
        Thread playback = player.getPlaybackLooper().getThread();
        assertTrue(playback.isAlive());
        screen.pause().stop().destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void vocabularyThenFillInBlanksWrongThenRight() {
        open(2);
        ListView vocab = view(R.id.lstVocab);
        View row = vocab.getAdapter().getView(0, null, vocab);
        assertEquals("lighthouse (noun)", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(4, vocab.getAdapter().getCount());

        // Later sections stay shut from the bar until reached.
        click(R.id.btnNavTrueFalse);
        // The section stays at vocabulary because true/false has not been reached yet.
        assertEquals(0, section());

        click(R.id.btnCheck);
        assertEquals(1, section());
        assertEquals("Check", text(R.id.btnCheck));
        // The first blank is drawn as a run of underscores inside the lesson text.
        assertTrue(text(R.id.txtLessonContent).startsWith("The old ____________ stands"));

        // A word longer than its blank widens it; the blanks after it still take their words.
        fillBlank(1, "lighthouse");
        fillBlank(0, "lighthouse");
        fillBlank(2, "night");
        fillBlank(3, "storm");
        fillBlank(4, "boat");
        click(R.id.btnCheck);
        // Blank 1 holds "lighthouse" instead of "coast", so the check fails and the button stays
        // on Check.
        assertEquals("INCORRECT", text(R.id.txtResult));
        assertEquals("Check", text(R.id.btnCheck));
        click(R.id.relResult);
        // Tapping the result banner hides it.
        assertEquals(View.INVISIBLE, view(R.id.relResult).getVisibility());

        fillBlank(1, "coast");
        click(R.id.btnCheck);
        assertEquals("CORRECT", text(R.id.txtResult));
        assertEquals("Continue", text(R.id.btnCheck));
        String filled = text(R.id.txtLessonContent);
        // The pattern allows any padding around "coast" and one optional underscore after it, so
        // changes in how a blank is widened or padded do not break the test.
        assertTrue(filled, filled.matches("(?s)The old  lighthouse  stands on a rock near the  +coast +_?\\. .*"));

        // Locked once all are right.
        fillBlank(0, "boat");
        // Once every blank is right, tapping a blank and a word changes nothing.
        assertEquals(filled, text(R.id.txtLessonContent));
        click(R.id.btnCheck);
        assertEquals(2, section());
    }

    @Test
    public void trueFalseAndChoicesThenStarsProgressAndRetake() {
        open(1);
        passFillIn(QUIZ1_BLANKS);
        assertEquals(2, section());
        assertEquals("Anna goes to the market every Saturday.", text(R.id.txtTFQuestion));

        answerTrueFalse(true);
        assertEquals("CORRECT", text(R.id.txtResult));
        // The radio buttons are disabled once the answer is checked.
        assertFalse(view(R.id.radTFTrue).isEnabled());
        click(R.id.btnCheck);
        // The second true/false item is answered wrong; the third and fourth are then answered
        // right.
        answerTrueFalse(true);
        assertEquals("INCORRECT", text(R.id.txtResult));
        click(R.id.btnCheck);
        answerTrueFalse(false);
        click(R.id.btnCheck);
        answerTrueFalse(true);
        click(R.id.btnCheck);

        assertEquals(3, section());
        assertEquals("When does Anna go to the market?", text(R.id.txtQAQuestion));
        answerChoice("On Saturday morning");
        assertEquals("CORRECT", text(R.id.txtResult));
        assertFalse(view(R.id.txtQAAnswer1).isEnabled());
        click(R.id.btnCheck);
        answerChoice("Cheese");
        assertEquals("INCORRECT", text(R.id.txtResult));
        click(R.id.btnCheck);
        answerChoice("Her brother");
        click(R.id.btnCheck);
        answerChoice("Blue");
        click(R.id.btnCheck);

        // One wrong in each part: completed with two stars.
        assertEquals(4, section());
        assertEquals("CONGRATULATIONS!", text(R.id.txtCongrat));
        assertTrue(gold(R.id.imgStar1) && gold(R.id.imgStar2) && !gold(R.id.imgStar3));
        // A reading id of 1 records quiz 1 as completed.
        assertEquals(1, EnglishSpeakingUtils.getAesReadingId(activity));
        assertEquals(View.VISIBLE, view(R.id.btnRetake).getVisibility());

        // Retake asks only the two missed items.
        click(R.id.btnRetake);
        assertEquals("The market is far from Anna's house.", text(R.id.txtTFQuestion));
        answerTrueFalse(false);
        click(R.id.btnCheck);
        assertEquals("What does Anna buy at the small stall?", text(R.id.txtQAQuestion));
        answerChoice("Bread");
        click(R.id.btnCheck);
        assertEquals(4, section());
        assertTrue(gold(R.id.imgStar1) && gold(R.id.imgStar2) && gold(R.id.imgStar3));
        assertEquals("You have done an excellent job of learning!", text(R.id.txtSummaryInfo));

        // Check on the final summary closes the screen.
        click(R.id.btnCheck);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void threeWrongInAPartLeaveTheTestUnfinished() {
        open(1);
        // Compared with the answers that scored in the previous test, every true/false answer here
        // is flipped, while all four choices are right.
        takeTest(QUIZ1_BLANKS, new boolean[]{false, true, true, false},
                new String[]{"On Saturday morning", "Bread", "Her brother", "Blue"});

        assertEquals(4, section());
        assertEquals("KEEP IT UP!", text(R.id.txtCongrat));
        assertEquals("Please retake the test to complete this lesson!", text(R.id.txtSummaryInfo));
        assertFalse(gold(R.id.imgStar1));
        // The reading id stays 0 because the test is not recorded as completed.
        assertEquals(0, EnglishSpeakingUtils.getAesReadingId(activity));
    }

    @Test
    public void finishedTestOpensInReviewWithAnswersShown() {
        // Marking quiz 1 as completed before opening makes the screen start in review mode.
        EnglishSpeakingUtils.setAesReadingId(context, 1);
        open(1);

        assertEquals("Continue", text(R.id.btnCheck));
        click(R.id.btnNavFillinBlanks);
        String lesson = text(R.id.txtLessonContent);
        for (String word : QUIZ1_BLANKS) {
            // Each blank shows its word with a space on both sides.
            assertTrue(lesson.contains(" " + word + " "));
        }

        click(R.id.btnNavTrueFalse);
        assertEquals(2, section());
        assertTrue(((RadioButton) view(R.id.radTFTrue)).isChecked());
        assertFalse(view(R.id.radTFTrue).isEnabled());

        click(R.id.btnNavQA);
        assertEquals(3, section());
        for (int id : new int[]{R.id.txtQAAnswer1, R.id.txtQAAnswer2, R.id.txtQAAnswer3, R.id.txtQAAnswer4}) {
            int colour = ((ColorDrawable) view(id).getBackground()).getColor();
            // Only the correct choice has this background colour, and every choice is disabled.
            assertEquals(text(id).equals("On Saturday morning"), colour == 0xFF0DD63A);
            assertFalse(view(id).isEnabled());
        }

        click(R.id.btnNavSummary);
        assertEquals(4, section());
        // The stars are hidden in review mode, and the completed message is shown instead.
        assertEquals(View.INVISIBLE, view(R.id.relStars).getVisibility());
        assertEquals("You have completed this lesson. Let's keep trying to do the next lessons!",
                text(R.id.txtSummaryInfo));
        assertEquals(1, EnglishSpeakingUtils.getAesReadingId(activity));
    }
}
