/*
 * Plays one full hangman round and one lost round on HangmanVC after cutting the word table down
 * to a single known word, so every guess is predictable. Each data source handed to a MediaPlayer
 * is recorded in played, so the test can check which sound effect and word audio were loaded.
 * Letters are found by their button text inside the FlowLayout. The test checks the masked answer,
 * the gallows image, the panel colour, the Next button's label, and the current and best scores,
 * including the best score kept under hangman_bestscore_0 in the "hangman" preferences.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HangmanVCTest {
    /**
     * Every source a MediaPlayer was given during the test, in the order given.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HangmanVC activity;

    @Before
    public void setUp() throws Exception {
        Context context = TestDatabases.install();
        // One word in the set, so the test knows what to guess.
        EnglishSpeakingUtils.wordsDb.getWritableDatabase()
                .execSQL("DELETE FROM mostcommon_result WHERE Word <> ?", new Object[]{"water"});
        // Called for each data source a MediaPlayer loads; the MediaInfo gives a 100 ms duration
        // and no preparation delay, so playback never waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // Word set 0 is also the suffix of the best-score preference key read below.
        Intent intent = new Intent(context, HangmanVC.class).putExtra("wordset", 0);
        activity = Robolectric.buildActivity(HangmanVC.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void winScoresAndKeepsBestScoreThenTenMissesLoseAndReplayResetsScore() {
        TextView answer = activity.findViewById(R.id.txtAnswer);
        Button next = activity.findViewById(R.id.btnNext);
        // One underscore per letter, joined by single spaces, for the five letters of the only
        // word left.
        assertEquals("_ _ _ _ _", answer.getText().toString());
        // At least 20 letter buttons leave at least 15 outside W, A, T, E and R, enough for the
        // ten misses needed later.
        assertTrue(((FlowLayout) activity.findViewById(R.id.flowButtons)).getChildCount() >= 20);

        // One miss before winning shows that a miss moves the picture to the first stage without
        // stopping the round from counting as a win.
        Button miss = wrongLetters().get(0);
        miss.performClick();
        assertEquals(false, miss.isEnabled());
        assertEquals(R.drawable.hangman_01, shadowOf(activity.findViewById(R.id.imgMan).getBackground()).getCreatedFromResId());
        // The five letters are all different, so each click reveals exactly one position.
        for (String letter : new String[]{"W", "A", "T", "E", "R"}) {
            letter(letter).performClick();
        }
        assertEquals("W A T E R", answer.getText().toString());
        assertEquals(activity.getColor(R.color.hangman_correct), panelColour());
        assertEquals("1", text(R.id.txtScore));
        assertEquals("1", text(R.id.txtBestScore));
        // The best score is written to preferences as soon as the round is won, not only when the
        // screen closes.
        assertEquals(1, activity.getSharedPreferences("hangman", 0).getInt("hangman_bestscore_0", 0));
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("CONTINUE", next.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgDone).getVisibility());
        // The win sound is loaded by resource URI, built from the package name and the raw
        // resource id.
        assertTrue(played.contains(DataSource.toDataSource(
                "android.resource://" + activity.getPackageName() + "/" + R.raw.coinpickup)));

        activity.findViewById(R.id.imgPlaySound).performClick();
        assertTrue(played.contains(DataSource.toDataSource("https://audio.example/enwords/w/water.mp3")));

        // The interstitial stand-in never fills, so Next goes straight to a new round.
        next.performClick();
        assertEquals("_ _ _ _ _", answer.getText().toString());
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(activity.getColor(R.color.hangman_normal), panelColour());

        // Built again because wrongLetters() keeps only enabled buttons, so the list reflects the
        // new round's state.
        List<Button> misses = wrongLetters();
        // Ten misses take the picture to hangman_10, which the assertions below treat as a lost
        // round.
        for (int i = 0; i < 10; i++) {
            misses.get(i).performClick();
        }
        assertEquals(activity.getColor(R.color.hangman_fail), panelColour());
        assertEquals(R.drawable.hangman_10, shadowOf(activity.findViewById(R.id.imgMan).getBackground()).getCreatedFromResId());
        assertEquals("REPLAY", next.getText().toString());
        // After a loss, guessing a letter of the word no longer reveals it.
        letter("W").performClick();
        assertEquals("_ _ _ _ _", answer.getText().toString());

        // Next after a loss resets the current score to 0, while the best score stays 1 both on
        // screen and in preferences.
        next.performClick();
        assertEquals("0", text(R.id.txtScore));
        assertEquals("1", text(R.id.txtBestScore));
        assertEquals(1, activity.getSharedPreferences("hangman", 0).getInt("hangman_bestscore_0", 0));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int panelColour() {
        // The panel background must be a ColorDrawable; any other background would fail here with
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(R.id.relWord).getBackground()).getColor();
    }

    /**
     * Matches the whole button text, so it finds a button only if its text is that exact single
     * upper-case letter.
     */
    private Button letter(String letter) {
        FlowLayout flow = activity.findViewById(R.id.flowButtons);
        for (int i = 0; i < flow.getChildCount(); i++) {
            Button button = (Button) flow.getChildAt(i);
            if (button.getText().toString().equals(letter)) {
                return button;
            }
        }
        throw new AssertionError("no button " + letter);
    }

    private List<Button> wrongLetters() {
        List<Button> buttons = new ArrayList<>();
        FlowLayout flow = activity.findViewById(R.id.flowButtons);
        for (int i = 0; i < flow.getChildCount(); i++) {
            Button button = (Button) flow.getChildAt(i);
            // Skips buttons already used in this round and any letter of WATER; since
            // String.contains takes a CharSequence, a button with empty text would also be
            // skipped.
            if (button.isEnabled() && !"WATER".contains(button.getText())) {
                buttons.add(button);
            }
        }
        return buttons;
    }
}
