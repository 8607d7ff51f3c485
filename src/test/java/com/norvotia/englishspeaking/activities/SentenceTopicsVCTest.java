/*
 * Follows one topic from the sentence topics list into WordPlayVC: the tapped row must start
 * WordPlayVC with LoadWords 0 and a topic string, and that screen must list the topic's sentences
 * and stream the tapped sentence's audio. The topic chosen has quotation marks in its title, so
 * the test also checks that the list shows them as plain quotes while the passed Topic extra
 * carries them as "@x@".
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
public class SentenceTopicsVCTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
    }

    private static String rowText(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row for the position.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.toptext)).getText().toString();
    }

    @Test
    public void topicOpensWordPlayWhichListsAndPlaysItsSentences() {
        SentenceTopicsVC topics = Robolectric.buildActivity(SentenceTopicsVC.class).setup().get();
        ListView topicList = topics.findViewById(R.id.lstList);
        // Holds the index of the last row whose text matches the quoted title.
        int quoted = -1;
        for (int i = 0; i < topicList.getAdapter().getCount(); i++) {
            if (rowText(topicList, i).equals("Saying \"Thank You\"")) quoted = i;
        }
        // The click passes no view, only the position and an id equal to it.
        topicList.performItemClick(null, quoted, quoted);

        Intent intent = shadowOf(topics).getNextStartedActivity();
        assertEquals(WordPlayVC.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("LoadWords", -1));
        assertEquals("Saying @x@Thank You@x@", intent.getStringExtra("Topic"));

        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String url = "http://audio.example/myconversations/sentences/s022.mp3";
        // Media info is registered for this one address only, so only a player reading it can
        // prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));

        WordPlayVC play = Robolectric.buildActivity(WordPlayVC.class, intent).setup().get();
        ListView list = play.findViewById(R.id.lstList);
        ListAdapter adapter = list.getAdapter();
        // The topic lists five sentences, and the first two are checked in order.
        assertEquals(5, adapter.getCount());
        assertEquals("Thank you so much for your help.", rowText(list, 0));
        assertEquals("I really appreciate it.", rowText(list, 1));

        // Tapping row 1 is expected to stream the registered address.
        list.performItemClick(null, 1, 1);
        // Idling lets the prepare step finish before the player's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
