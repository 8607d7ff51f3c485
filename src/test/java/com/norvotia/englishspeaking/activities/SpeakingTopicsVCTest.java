/*
 * Exercises the speaking topic screen: a list of topics shown two to a row, a favourites tab, a
 * language picker that fills in translated subtitles, and a search box that filters the rows.
 * start builds a new activity on every call, so the tests can check what a fresh screen reads back
 * from stored variables. row fetches a row view from any list by its id, text reads a label, and
 * favoriteIcon reads the resource behind a favourite button's image. Stored state goes through
 * EnglishSpeakingUtils.newsDb, and the tests also write to it directly.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import app.database.EnglishSpeakingUtils;

import java.util.ArrayList;
import java.util.Arrays;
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
public class SpeakingTopicsVCTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestDatabases.install();
    }

    private SpeakingTopicsVC start() {
        return Robolectric.buildActivity(SpeakingTopicsVC.class).setup().get();
    }

    private static View row(SpeakingTopicsVC activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Because no view is offered for reuse, calling this again after a change returns a new
        // row with the updated state rather than a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int favoriteIcon(View row, int id) {
        return shadowOf(((ImageButton) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTopicsTwoToARowAndOpensOneAfterPlayingItsName() throws Exception {
        // The transform turns each descriptor into a string keyed on its offset. Data sources
        // built from separately opened asset descriptors therefore compare equal when they point
        // at the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 400 ms duration with no preparation delay, so the screen's
        // players can prepare and play. The create listener collects their shadows in the order
        // the players are created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SpeakingTopicsVC activity = start();

        ListView list = activity.findViewById(R.id.lstList);
        // Three topics paired two to a row give two rows. The second row holds only Shopping on
        // its left and hides its right panel.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(activity, R.id.lstList, 0);
        assertEquals("Greetings", text(first, R.id.txtLeftTitle));
        assertEquals("At the Restaurant", text(first, R.id.txtRightTitle));
        assertEquals(Color.parseColor("#2E9BD6"), ((ColorDrawable) first.findViewById(R.id.leftTop).getBackground()).getColor());
        assertEquals(Color.parseColor("#E5533D"), ((ColorDrawable) first.findViewById(R.id.rightTop).getBackground()).getColor());
        // English shows no translated subtitle.
        assertEquals("", text(first, R.id.txtLeftSubtitle));
        View last = row(activity, R.id.lstList, 1);
        assertEquals("Shopping", text(last, R.id.txtLeftTitle));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.relRightPanel).getVisibility());

        // The right panel of row 0 is At the Restaurant, so its player is created first and
        // becomes players.get(0) below; the left panel, Greetings, comes second.
        first.findViewById(R.id.relRightPanel).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpeakingPhrasesVC.class.getName(), intent.getComponent().getClassName());
        assertEquals("restaurant", intent.getStringExtra("topic_id"));
        assertEquals("At the Restaurant", intent.getStringExtra("title"));

        first.findViewById(R.id.relLeftPanel).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("greetings", intent.getStringExtra("topic_id"));
        assertEquals("Greetings", intent.getStringExtra("title"));

        assertEquals(2, players.size());
        // Each asset has its own offset in the package; the descriptors are left open, as closing
        // one needs java.io opened to Robolectric.
        AssetFileDescriptor restaurant = context.getAssets().openFd("database/speaking_audios/restaurant.mp3");
        AssetFileDescriptor greetings = context.getAssets().openFd("database/speaking_audios/greetings.mp3");
        // Each player's source is compared with a source built from the same asset's descriptor,
        // offset and length, which shows it was given the right file.
        assertEquals(DataSource.toDataSource(restaurant.getFileDescriptor(), restaurant.getStartOffset(), restaurant.getLength()),
                players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(greetings.getFileDescriptor(), greetings.getStartOffset(), greetings.getLength()),
                players.get(1).getDataSource());
    }

    @Test
    public void favouriteToggleIsStoredAndListedOnItsTab() {
        SpeakingTopicsVC activity = start();
        TextView empty = activity.findViewById(R.id.txtEmptyFav);
        assertEquals(View.VISIBLE, empty.getVisibility());

        View first = row(activity, R.id.lstList, 0);
        // Row 0's right button marks restaurant and row 1's left button marks shopping. The store
        // then returns them in that order, and only row 0's right icon is filled.
        first.findViewById(R.id.btnFavoriteRight).performClick();
        row(activity, R.id.lstList, 1).findViewById(R.id.btnFavoriteLeft).performClick();
        assertEquals(R.drawable.favorite, favoriteIcon(first, R.id.btnFavoriteRight));
        assertEquals(R.drawable.infavorite, favoriteIcon(first, R.id.btnFavoriteLeft));
        assertEquals(Arrays.asList("restaurant", "shopping"), EnglishSpeakingUtils.newsDb.getFavoritePhrases());

        // Choosing the favourites tab shows the flipper's second child and hides both the search
        // box and the empty notice. The two favourites are paired into a single row.
        activity.findViewById(R.id.btnFavoriteTopics).performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        ListView favorites = activity.findViewById(R.id.lstFavorites);
        assertEquals(1, favorites.getAdapter().getCount());
        View favorite = row(activity, R.id.lstFavorites, 0);
        assertEquals("At the Restaurant", text(favorite, R.id.txtLeftTitle));
        assertEquals("Shopping", text(favorite, R.id.txtRightTitle));
        assertEquals(R.drawable.favorite, favoriteIcon(favorite, R.id.btnFavoriteLeft));
        assertEquals(View.INVISIBLE, empty.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtSearch).getVisibility());

        // Unmarking from the favourites list removes it from the store; the list follows on the
        // next visit of the tab, and a new screen shows the stored marks.
        favorite.findViewById(R.id.btnFavoriteLeft).performClick();
        favorite.findViewById(R.id.btnFavoriteRight).performClick();
        assertEquals(Collections.emptyList(), EnglishSpeakingUtils.newsDb.getFavoritePhrases());
        // The favourites adapter drops to zero rows, and the empty notice returns, only once the
        // tab is chosen again.
        activity.findViewById(R.id.btnFavoriteTopics).performClick();
        assertEquals(0, favorites.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The favourite is written straight into the store, then a new screen is started. Its row
        // 0 shows greetings on the left filled and restaurant on the right empty, so the marks are
        // read from storage when the screen is created.
        EnglishSpeakingUtils.newsDb.replaceVarPair("FAV_PHRASE_TOPIC", "greetings");
        View reopened = row(start(), R.id.lstList, 0);
        assertEquals(R.drawable.favorite, favoriteIcon(reopened, R.id.btnFavoriteLeft));
        assertEquals(R.drawable.infavorite, favoriteIcon(reopened, R.id.btnFavoriteRight));
    }

    @Test
    public void chosenLanguageIsStoredHighlightedAndUsedForSubtitles() {
        SpeakingTopicsVC activity = start();
        activity.findViewById(R.id.btnLanguages).performClick();
        // This is the row index of Spanish in the language list; the title assertion below
        // confirms it.
        int spanish = 23;
        assertEquals("Spanish (Español)", text(row(activity, R.id.lstLanguages, spanish), R.id.txtTitle));
        // Before any choice is made, English at row 6 carries the highlight colour #08C4B9.
        View english = row(activity, R.id.lstLanguages, 6);
        assertEquals("English", text(english, R.id.txtTitle));
        assertEquals(Color.parseColor("#08C4B9"), ((ColorDrawable) english.findViewById(R.id.relContainer).getBackground()).getColor());

        // Picking a row stores its language code, moves the highlight from English to that row,
        // and refills the topic list's subtitles at once. The rows are fetched again afterwards so
        // they show the new state.
        row(activity, R.id.lstLanguages, spanish).findViewById(R.id.relContainer).performClick();
        assertEquals("es", EnglishSpeakingUtils.newsDb.getVar("SPEAKING_USER_LANGUAGE_ID"));
        View chosen = row(activity, R.id.lstLanguages, spanish);
        assertEquals(Color.parseColor("#08C4B9"), ((ColorDrawable) chosen.findViewById(R.id.relContainer).getBackground()).getColor());
        english = row(activity, R.id.lstLanguages, 6);
        assertEquals(Color.parseColor("#787979"), ((ColorDrawable) english.findViewById(R.id.relContainer).getBackground()).getColor());
        View first = row(activity, R.id.lstList, 0);
        assertEquals("Saludos", text(first, R.id.txtLeftSubtitle));
        assertEquals("En el restaurante", text(first, R.id.txtRightSubtitle));

        // A new screen starts in the stored language.
        EnglishSpeakingUtils.newsDb.setVar("SPEAKING_USER_LANGUAGE_ID", "de");
        // Row 1 of a new screen has Shopping on its left, so its German subtitle shows that the
        // stored code is applied at start.
        assertEquals("Einkaufen", text(row(start(), R.id.lstList, 1), R.id.txtLeftSubtitle));
    }

    @Test
    public void searchKeepsRowsWithAMatchingTitleIgnoringCase() {
        SpeakingTopicsVC activity = start();
        EditText search = activity.findViewById(R.id.txtSearch);
        ListView list = activity.findViewById(R.id.lstList);

        // The filter keeps or drops whole rows. "RESTAU" matches At the Restaurant whatever the
        // case, so row 0 stays with Greetings still on its left. "shop" keeps only Shopping's row,
        // a word that matches no title leaves no rows, and an empty query brings back both rows.
        search.setText("RESTAU");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Greetings", text(row(activity, R.id.lstList, 0), R.id.txtLeftTitle));
        search.setText("shop");
        assertEquals("Shopping", text(row(activity, R.id.lstList, 0), R.id.txtLeftTitle));
        search.setText("weather");
        assertEquals(0, list.getAdapter().getCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());
    }
}
