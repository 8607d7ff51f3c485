/*
 * Shows the sentences stored for one topic in a list and plays a sentence when it is tapped. The
 * sentences list is loaded once in onCreate and backs both the adapter and the tap handler, so a
 * row's position indexes straight into it. Only one MediaPlayer is kept: each tap releases the
 * previous one before preparing the next, and the activity releases it when destroyed.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.EnglishSpeakingUtils;

import model.CommonSentence;

import com.norvotia.englishspeaking.R;

import java.util.ArrayList;

/**
 * Lists the sentences of the topic SentenceTopicsVC passes as "Topic". A tap plays that
 * sentence's audio from its AudioURL.
 */
public class WordPlayVC extends AppCompatActivity
        implements View.OnClickListener {

    private ListView listView;
    private ArrayList<CommonSentence> sentences;
    private MediaPlayer mediaPlayer;

    /**
     * Puts each sentence's text into the toptext view of row_sentencetopic, reusing convertView
     * when the list offers a recycled row.
     */
    private class SentenceAdapter extends ArrayAdapter<CommonSentence> {
        /**
         * Same list that is passed to super, read directly by position in getView.
         */
        private ArrayList<CommonSentence> items;

        public SentenceAdapter(Context context, int textViewResourceId, ArrayList<CommonSentence> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_sentencetopic, null);
            }

            CommonSentence o = items.get(position);
            // A null element leaves a recycled row showing the text it had before.
            if (o != null) {
                TextView tvw = (TextView) convertView.findViewById(R.id.toptext);
                tvw.setText(o.text);
            }

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_wordplay);

        findViewById(R.id.relBack).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lstList);

        // The topic arrives in its stored form, which is what CommonSentences.Topic holds.
        String topic = getIntent().getExtras().getString("Topic");
        EnglishSpeakingUtils.initWordsDb(this);
        sentences = EnglishSpeakingUtils.wordsDb.getCommonSentences(topic);

        listView.setAdapter(new SentenceAdapter(this, R.layout.row_sentencetopic, sentences));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                playAudio(sentences.get(position).audioUrl);
            }
        });
    }

    private void playAudio(String url) {
        // Releasing first stops a clip still playing from an earlier tap, so a new tap cuts over
        // instead of overlapping.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once preparation completes; a tap made before then releases
                // this player, so it never starts.
                mp.start();
            }
        });
        try {
            // The URL string is used as given; an exception from setDataSource or prepareAsync
            // releases the new player, and nothing plays.
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        // Clearing the field lets playAudio and onDestroy call this without checking first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
                finish();
                break;
        }
    }
}
