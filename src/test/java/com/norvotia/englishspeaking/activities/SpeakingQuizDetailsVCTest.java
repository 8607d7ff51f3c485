/*
 * Tests the quiz flow for the greetings topic, held as pages of a ViewFlipper. Page 0 builds
 * sentences from word tiles, page 1 picks the phrase heard, page 2 picks its translation, and page
 * 3 congratulates. Progress indices stored through EnglishSpeakingUtils choose the starting page
 * and sentence, so tests set them before start() to resume partway. Finishing sets the topic's
 * sentence-building flag and resets the indices. The helpers read the visible tiles, tap them in
 * word order, and tap answer buttons, checking the drawable ids that mark right, wrong and
 * correct.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import app.database.EnglishSpeakingUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeakingQuizDetailsVCTest {
    // data/speaking/greetings.txt: its sentences of two words or more, and its phrases.
    private static final List<String> SENTENCES = Arrays.asList(
            "How are you?", "Nice to meet you.", "What is your name?", "See you tomorrow.", "Have a nice day.");
    /**
     * PHRASES.get(i) is the right page-1 answer and the page-2 question at step i.
     */
    private static final List<String> PHRASES = Arrays.asList(
            "Hello! How are you?", "Nice to meet you.", "What is your name?", "See you tomorrow.", "Have a nice day.");
    /**
     * SPANISH.get(i) is the right page-2 answer for PHRASES.get(i).
     */
    private static final List<String> SPANISH = Arrays.asList(
            "¡Hola! ¿Cómo estás?", "Encantado de conocerte.", "¿Cómo te llamas?", "Hasta mañana.", "Que tengas un buen día.");
    /**
     * Each answer page has four buttons, and answer() scans all of them.
     */
    private static final int[] QUIZ2 = {R.id.btnQuiz2Answer1, R.id.btnQuiz2Answer2, R.id.btnQuiz2Answer3, R.id.btnQuiz2Answer4};
    private static final int[] QUIZ3 = {R.id.btnQuiz3Answer1, R.id.btnQuiz3Answer2, R.id.btnQuiz3Answer3, R.id.btnQuiz3Answer4};

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
    }

    private ActivityController<SpeakingQuizDetailsVC> launch() {
        Intent intent = new Intent(context, SpeakingQuizDetailsVC.class)
                .putExtra("topic_id", "greetings")
                .putExtra("title", "Greetings")
                .putExtra("topic_order", 0);
        return Robolectric.buildActivity(SpeakingQuizDetailsVC.class, intent).setup();
    }

    private SpeakingQuizDetailsVC start() {
        return launch().get();
    }

    private static void idle() {
        // Advances the looper clock by one second, so tasks posted with a delay of up to a second
        // run as well, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int page(SpeakingQuizDetailsVC activity) {
        // The displayed child index is the quiz page: 0 building, 1 listening, 2 translation, 3
        // congratulations.
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    private static String text(SpeakingQuizDetailsVC activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static List<TextView> tiles(SpeakingQuizDetailsVC activity, int id) {
        ViewGroup flow = activity.findViewById(id);
        List<TextView> tiles = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Only visible children count, so hidden tiles in a flow are treated as neither placed
            // nor available.
            if (flow.getChildAt(i).getVisibility() == View.VISIBLE) {
                tiles.add((TextView) flow.getChildAt(i));
            }
        }
        return tiles;
    }

    private static void place(SpeakingQuizDetailsVC activity, List<String> words) {
        for (String word : words) {
            for (TextView tile : tiles(activity, R.id.flowSource)) {
                // Tile text is trimmed before comparing. The break taps one tile per word, so a
                // repeated word uses a separate tile each time.
                if (tile.getText().toString().trim().equals(word)) {
                    tile.performClick();
                    break;
                }
            }
        }
    }

    /** Taps a wrong answer (when one is given), then the right one. */
    private static void answer(SpeakingQuizDetailsVC activity, int[] ids, String right, boolean tryWrongFirst) {
        Button rightButton = null;
        Button wrongButton = null;
        // If no button matches, rightButton stays null and the click throws. With several wrong
        // buttons, the last one scanned is the one tapped.
        for (int id : ids) {
            Button button = activity.findViewById(id);
            if (button.getText().toString().equals(right)) {
                rightButton = button;
            } else {
                wrongButton = button;
            }
        }
        if (tryWrongFirst) {
            wrongButton.performClick();
            // bgr_53 marks a wrong pick and bgr_52 the right one.
            assertEquals(R.drawable.bgr_53, drawable(wrongButton));
        }
        rightButton.performClick();
        assertEquals(R.drawable.bgr_52, drawable(rightButton));
    }

    @Test
    public void buildsEverySentenceThenPicksEachPhraseHeardAndFinishesTheTopic() {
        SpeakingQuizDetailsVC activity = start();
        assertEquals(0, page(activity));
        Button next = activity.findViewById(R.id.btn_next);
        assertFalse(next.isEnabled());
        // "How are you?" splits into 3 tiles.
        assertEquals(3, tiles(activity, R.id.flowSource).size());

        // A wrong order shows orange "WRONG" and the button3 tile background. Clear moves all
        // three tiles back to the source.
        place(activity, Arrays.asList("you?", "are", "How"));
        assertEquals("WRONG", text(activity, R.id.text_info));
        assertEquals(Color.parseColor("#FFB23D"), ((TextView) activity.findViewById(R.id.text_info)).getCurrentTextColor());
        assertEquals(R.drawable.button3, drawable(tiles(activity, R.id.flowTarget).get(0)));
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, tiles(activity, R.id.flowTarget).size());
        assertEquals(3, tiles(activity, R.id.flowSource).size());

        // Each round idles first so that work posted after the previous step runs before its tiles
        // are read.
        for (int i = 0; i < SENTENCES.size(); i++) {
            idle();
            place(activity, EnglishSpeakingUtils.splitWords(SENTENCES.get(i)));
            assertEquals("CORRECT", text(activity, R.id.text_info));
            assertEquals(R.drawable.button4, drawable(tiles(activity, R.id.flowTarget).get(0)));
            // The stored index advances after each correct sentence (i + 1 after the i-th), which
            // is what a later visit resumes from.
            assertEquals(i + 1, EnglishSpeakingUtils.getSentenceBuildingIndex(context));
            // Next is enabled with the correct background after every sentence but the last; after
            // the last it is INVISIBLE and Continue moves to page 1.
            if (i < SENTENCES.size() - 1) {
                assertTrue(next.isEnabled());
                assertEquals(R.drawable.correctbutton, drawable(next));
                next.performClick();
            }
        }
        assertEquals(View.INVISIBLE, next.getVisibility());
        activity.findViewById(R.id.btnContinueQuiz1).performClick();

        assertEquals(1, page(activity));
        for (int i = 0; i < PHRASES.size(); i++) {
            // The listening page's Next stays hidden until the right answer is picked.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnQuiz2Next).getVisibility());
            answer(activity, QUIZ2, PHRASES.get(i), true);
            assertEquals(i + 1, EnglishSpeakingUtils.getSpeakingQuiz2Index(context));
            activity.findViewById(R.id.btnQuiz2Next).performClick();
        }
        // English users skip the translation quiz.
        assertEquals(3, page(activity));
        // Completing the topic sets the flag to 1 and resets both indices to 0.
        assertEquals(1, EnglishSpeakingUtils.getSentenceBuilding(context));
        assertEquals(0, EnglishSpeakingUtils.getSentenceBuildingIndex(context));
        assertEquals(0, EnglishSpeakingUtils.getSpeakingQuiz2Index(context));
        activity.findViewById(R.id.btnContinueCongrat).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLanguageUsersPickEachTranslationBeforeFinishing() {
        EnglishSpeakingUtils.newsDb.setVar("SPEAKING_USER_LANGUAGE_ID", "es");
        // Setting both indices to 5, the number of sentences and phrases, makes the flow open
        // straight at page 2.
        EnglishSpeakingUtils.setSentenceBuildingIndex(context, 5);
        EnglishSpeakingUtils.setSpeakingQuiz2Index(context, 5);
        SpeakingQuizDetailsVC activity = start();

        assertEquals(2, page(activity));
        for (int i = 0; i < PHRASES.size(); i++) {
            assertEquals(PHRASES.get(i), text(activity, R.id.txtQuiz3Question));
            // Only the first question taps a wrong answer before the right one.
            answer(activity, QUIZ3, SPANISH.get(i), i == 0);
            activity.findViewById(R.id.btnQuiz3Next).performClick();
        }
        assertEquals(3, page(activity));
        assertEquals(1, EnglishSpeakingUtils.getSentenceBuilding(context));
        assertEquals(0, EnglishSpeakingUtils.getSpeakingQuiz3Index(context));
    }

    @Test
    public void progressResumesWhereTheUserLeft() {
        // Index 2 resumes at "What is your name?", which splits into 4 tiles.
        EnglishSpeakingUtils.setSentenceBuildingIndex(context, 2);
        SpeakingQuizDetailsVC activity = start();
        assertEquals(0, page(activity));
        assertEquals(4, tiles(activity, R.id.flowSource).size());
        place(activity, EnglishSpeakingUtils.splitWords(SENTENCES.get(2)));
        assertEquals("CORRECT", text(activity, R.id.text_info));

        EnglishSpeakingUtils.setSentenceBuildingIndex(context, 5);
        // With sentences done and the page-1 index at 3, the activity opens at page 1 on the
        // fourth phrase.
        EnglishSpeakingUtils.setSpeakingQuiz2Index(context, 3);
        activity = start();
        assertEquals(1, page(activity));
        answer(activity, QUIZ2, PHRASES.get(3), false);

        // Leaving right after the last answer still finishes the topic on the next visit.
        EnglishSpeakingUtils.setSpeakingQuiz2Index(context, 5);
        activity = start();
        assertEquals(3, page(activity));
        assertEquals(1, EnglishSpeakingUtils.getSentenceBuilding(context));
        assertEquals(0, EnglishSpeakingUtils.getSentenceBuildingIndex(context));
        assertEquals(0, EnglishSpeakingUtils.getSpeakingQuiz2Index(context));
    }

    @Test
    public void returningATileHidesTheResultAndPronounceToggles() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // A 5000 ms clip that prepares at once is still playing when the button is tapped a second
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SpeakingQuizDetailsVC activity = start();
        idle();

        place(activity, Arrays.asList("are", "How", "you?"));
        assertEquals("WRONG", text(activity, R.id.text_info));
        // Tapping the third placed tile returns "you?" to the source, where it is the first
        // visible tile, and clears the result text.
        tiles(activity, R.id.flowTarget).get(2).performClick();
        idle();
        assertEquals("", text(activity, R.id.text_info));
        assertEquals(2, tiles(activity, R.id.flowTarget).size());
        assertEquals("you?", tiles(activity, R.id.flowSource).get(0).getText().toString().trim());

        ImageButton pronounce = activity.findViewById(R.id.btnPronounce);
        pronounce.performClick();
        // Pronounce plays the current sentence's clip from the speaking_us folder. Until
        // preparation ends, the icon is playnow_disabled and the text reads "Loading...".
        assertEquals(DataSource.toDataSource(context, Uri.parse("https://media.example/speaking_us/greetings/greetings.1.mp3"),
                Collections.singletonMap("User-Agent", "Mozilla/5.0")), players.get(0).getDataSource());
        assertEquals("Loading...", text(activity, R.id.txtLoading));
        assertEquals(R.drawable.playnow_disabled, shadowOf(pronounce.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.stopnow, shadowOf(pronounce.getDrawable()).getCreatedFromResId());
        // A tap during playback releases the player and restores the playnow icon.
        pronounce.performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(R.drawable.playnow, shadowOf(pronounce.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTapWhileLoadingCancelsTheClipAndLeavingReleasesThePlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<SpeakingQuizDetailsVC> controller = launch();
        ImageButton pronounce = controller.get().findViewById(R.id.btnPronounce);

        // Both taps land before the looper runs, so the second cancels the clip while it is still
        // preparing; after idling, that player is END.
        pronounce.performClick();
        pronounce.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(R.drawable.playnow, shadowOf(pronounce.getDrawable()).getCreatedFromResId());

        pronounce.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Pausing, stopping and destroying the activity releases the player that is still playing.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
