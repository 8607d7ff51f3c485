/*
 * Shows a word list loaded once from the words database and plays a word's pronunciation when its
 * row is tapped. A soundLoading flag lets only one clip load or play at a time. It is set before
 * the player is built and cleared when the clip finishes, fails, or cannot be set up.
 */
package com.norvotia.englishspeaking.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvotia.englishspeaking.R;

import app.database.EnglishSpeakingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The words of the most common word set that have audio. A tap plays the word from the same
 * address as the Hangman pronunciation.
 */
public class VocabListVC extends AppCompatActivity implements View.OnClickListener
{
    private ArrayList<String> words;
    /**
     * True from the start of a request until completion or error; taps are ignored while it is
     * true.
     */
    private boolean soundLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_vocablist);

        findViewById(R.id.relBack).setOnClickListener(this);

        EnglishSpeakingUtils.initWordsDb(this);
        // This one list backs both the adapter and the tap handler, so a row position indexes
        // straight into it.
        words = EnglishSpeakingUtils.wordsDb.getMp3Words(0);

        ListView listView = (ListView) findViewById(R.id.lstList);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
        listView.setOnItemClickListener((parent, view, position, id) -> playWordAudio(words.get(position)));
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.relBack)
        {
            finish();
        }
    }

    /**
     * Streams "<first letter>/<word>.mp3", lower-cased. One word plays at a time.
     */
    private void playWordAudio(String word)
    {
        // The network check comes before the busy check, so an offline tap shows the message even
        // while a clip is loading.
        if (!EnglishSpeakingUtils.isNetworkConnected(this))
        {
            EnglishSpeakingUtils.showMessageDialog(this, "Internet unavailable.");
            return;
        }

        if (soundLoading)
            return;

        // For example, " Apple " becomes apple, which gives the path a/apple.mp3.
        String root = word.trim().toLowerCase();
        String url = "https://audio.example/enwords/" + root.charAt(0) + "/" + root + ".mp3";

        try
        {
            soundLoading = true;

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0");

            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(url), headers);
            mediaPlayer.setOnPreparedListener(mp -> mp.start());
            // The player is a local variable, so these two callbacks are the only places it gets
            // released.
            mediaPlayer.setOnCompletionListener(mp ->
            {
                soundLoading = false;
                mp.release();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) ->
            {
                soundLoading = false;
                mp.release();
                return true;
            });
            mediaPlayer.prepareAsync();
        }
        catch (Exception ex)
        {
            soundLoading = false;
        }
    }
}
