/*
 * Checks the vocabulary list screen: it lists the words in the test database that have audio, and
 * tapping a row plays that word's recording. The media info provider set in setUp records every
 * data source a player asks about, so played shows exactly which audio was requested.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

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
public class VocabListVCTest {
    /**
     * Filled only by the provider. JUnit builds a new instance for each test, so the list starts
     * empty each time.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every source reports a 100 ms duration with no delay, so the player can prepare.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @Test
    public void listsTheWordsWithAudioAndATapPlaysOne() {
        VocabListVC activity = Robolectric.buildActivity(VocabListVC.class).setup().get();
        ListView list = activity.findViewById(R.id.lstList);
        ListAdapter adapter = list.getAdapter();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            words.add((String) adapter.getItem(i));
        }
        // The test data yields 12 words with audio. "whereas" is a word in the database that the
        // list leaves out.
        assertEquals(12, words.size());
        assertTrue(words.contains("water"));
        assertFalse(words.contains("whereas"));

        int position = words.indexOf("water");
        list.performItemClick(adapter.getView(position, null, list), position, position);
        // Played holds exactly one source, so nothing plays when the list opens and the tap plays
        // only the chosen word's file.
        assertEquals(List.of(DataSource.toDataSource("https://audio.example/enwords/w/water.mp3")), played);

        activity.findViewById(R.id.relBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
