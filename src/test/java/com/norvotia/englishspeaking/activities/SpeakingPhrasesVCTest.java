/*
 * Tests the speaking-phrases list for one topic. One adapter mixes label rows with phrase rows,
 * and each phrase row has US and UK play buttons. setUp installs the test databases and hooks
 * ShadowMediaPlayer so that every source reports a 1000 ms clip with the current preparationDelay.
 * Every player's shadow is collected in creation order, so players.get(n) is the n-th clip
 * requested. The shared overlay runs from blue "Loading..." to green "Playing..." or red "Error",
 * while the row being played carries the active background.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import app.database.EnglishSpeakingUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeakingPhrasesVCTest {
    private Context context;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * 0 lets preparation finish as soon as the main looper runs.
     * ukVoiceErrorOverlayAndOneClipAtATime sets it to -1 before starting, which Robolectric treats
     * as never finishing preparation, so the clip stays loading.
     */
    private int preparationDelay = 0;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
        // The lambda reads the field each time a player asks for media info, so a change made
        // before start() applies to that test's players.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private SpeakingPhrasesVC start(String topicId, String title) {
        Intent intent = new Intent(context, SpeakingPhrasesVC.class)
                .putExtra("topic_id", topicId)
                .putExtra("title", title);
        return Robolectric.buildActivity(SpeakingPhrasesVC.class, intent).setup().get();
    }

    private static View row(SpeakingPhrasesVC activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        // getView with a null convertView builds a new row on each call, so tests fetch the row
        // again after a state change to see current backgrounds.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        return shadowOf(row.findViewById(R.id.relText).getBackground()).getCreatedFromResId();
    }

    private DataSource audio(String voice, String file) {
        // The expected source is a URL built from the voice folder, the topic and the file name,
        // plus a User-Agent header. DataSource equality compares both.
        return DataSource.toDataSource(context, Uri.parse("https://audio.example/" + voice + "/greetings/" + file),
                Collections.singletonMap("User-Agent", "Mozilla/5.0"));
    }

    @Test
    public void listsPhrasesWithLabelsAndTranslationAndPlaysOne() {
        // The language is set before start so the Spanish translation line is shown.
        EnglishSpeakingUtils.newsDb.setVar("SPEAKING_USER_LANGUAGE_ID", "es");
        SpeakingPhrasesVC activity = start("greetings", "Greetings");
        assertEquals("Greetings", ((TextView) activity.findViewById(R.id.txtNavTitle)).getText().toString());
        // 7 rows in all: labels at positions 0 and 4, phrases in the rest.
        assertEquals(7, ((ListView) activity.findViewById(R.id.lstList)).getAdapter().getCount());

        View label = row(activity, 0);
        assertEquals("Meeting someone", text(label, R.id.txtLabel));
        assertEquals(View.VISIBLE, label.findViewById(R.id.txtLabel).getVisibility());
        // Label rows keep the phrase part INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, label.findViewById(R.id.relPhrase).getVisibility());
        assertEquals("Saying goodbye", text(row(activity, 4), R.id.txtLabel));

        View phrase = row(activity, 2);
        assertEquals(View.INVISIBLE, phrase.findViewById(R.id.txtLabel).getVisibility());
        assertEquals("Nice to meet you.", text(phrase, R.id.txtPhrase));
        assertEquals("Encantado de conocerte.", text(phrase, R.id.txtPhraseTranslation));
        assertEquals(View.VISIBLE, phrase.findViewById(R.id.txtPhraseTranslation).getVisibility());

        View overlay = activity.findViewById(R.id.relLoading);
        TextView status = activity.findViewById(R.id.txtLoading);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // The player is created on the tap itself, before any looper run. The overlay shows blue
        // "Loading..." and only the tapped row gets bgr_phrase_active.
        phrase.findViewById(R.id.btnSpeakUS).performClick();
        assertEquals(1, players.size());
        // Clip numbers count phrase rows only. Rows 1 to 3 play clips 1 to 3; after the label at
        // 4, row 5 plays clip 4 and row 6 plays clip 5.
        assertEquals(audio("speaking_us", "greetings.2.mp3"), players.get(0).getDataSource());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Loading...", status.getText().toString());
        assertEquals(Color.parseColor("#185CE4"), ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(R.drawable.bgr_phrase_active, background(row(activity, 2)));
        assertEquals(R.drawable.bgr_phrase, background(row(activity, 1)));

        // Idling finishes the 0 ms preparation, so the player starts and the overlay turns green.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("Playing...", status.getText().toString());
        assertEquals(Color.parseColor("#0EBF29"), ((ColorDrawable) overlay.getBackground()).getColor());

        // Two seconds of looper time passes the 1000 ms clip. Completion hides the overlay and
        // restores the row's normal background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(R.drawable.bgr_phrase, background(row(activity, 2)));

        // The phrase text plays the US voice as well.
        row(activity, 3).findViewById(R.id.relText).performClick();
        assertEquals(audio("speaking_us", "greetings.3.mp3"), players.get(1).getDataSource());
    }

    @Test
    public void ukVoiceErrorOverlayAndOneClipAtATime() {
        preparationDelay = -1;
        SpeakingPhrasesVC activity = start("greetings", "Greetings");
        // English users get no translation line.
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.txtPhraseTranslation).getVisibility());

        row(activity, 5).findViewById(R.id.btnSpeakUK).performClick();
        // The UK button uses the speaking_uk folder; row 5 plays clip 4.
        assertEquals(audio("speaking_uk", "greetings.4.mp3"), players.get(0).getDataSource());
        // A tap while a clip is loading is ignored.
        row(activity, 6).findViewById(R.id.btnSpeakUS).performClick();
        assertEquals(1, players.size());

        // Error code 100 shows in the overlay text on red. The row highlight is cleared, but the
        // overlay stays until it is tapped.
        players.get(0).invokeErrorListener(100, 0);
        View overlay = activity.findViewById(R.id.relLoading);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Error (Code 100)", ((TextView) activity.findViewById(R.id.txtLoading)).getText().toString());
        assertEquals(Color.parseColor("#D62E59"), ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(R.drawable.bgr_phrase, background(row(activity, 5)));

        // Dismissing the overlay frees the activity for the next tap, which creates a second
        // player.
        overlay.performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        row(activity, 6).findViewById(R.id.btnSpeakUS).performClick();
        assertEquals(audio("speaking_us", "greetings.5.mp3"), players.get(1).getDataSource());
    }

    @Test
    public void dismissingTheOverlayStopsTheClip() {
        SpeakingPhrasesVC activity = start("greetings", "Greetings");
        row(activity, 2).findViewById(R.id.btnSpeakUS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the overlay during playback releases the player (END), and the next tap gets a
        // new player that starts normally.
        activity.findViewById(R.id.relLoading).performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        row(activity, 3).findViewById(R.id.btnSpeakUS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }
}
