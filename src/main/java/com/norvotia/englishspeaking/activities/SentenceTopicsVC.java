/*
 * Lists sentence topics loaded from the words database and opens the word-play screen for the
 * tapped topic. onCreate initialises the database, reads the topics, binds them to TopicAdapter
 * and wires the row clicks. Rows show each topic with "@x@" turned back into double quotes, while
 * the topic passed on to the next screen stays unchanged. A banner ad is added when ads are not
 * hidden and is destroyed along with the activity.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.EnglishSpeakingUtils;

import model.TopicSentence;

import com.norvotia.englishspeaking.R;

import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class SentenceTopicsVC extends AppCompatActivity
        implements View.OnClickListener {

    private ListView listView;
    private TopicAdapter adapter;
    private ArrayList<TopicSentence> topics;
    private AdView adView;
    private Typeface typeface;


    private class TopicAdapter extends ArrayAdapter<TopicSentence> {
        /**
         * The same list the activity loaded from the database.
         */
        private ArrayList<TopicSentence> items;

        public TopicAdapter(Context context, int textViewResourceId, ArrayList<TopicSentence> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_sentencetopic, null);
            }

            TopicSentence o = items.get(position);
            if (o != null) {
                TextView tvw = (TextView) convertView.findViewById(R.id.toptext);
                tvw.setTypeface(typeface);
                // Only the displayed text is unescaped; openTopic still passes the stored form.
                tvw.setText(unescapeQuotes(o.topic));
            }

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_sentencetopics);

        //add the listener for the back button
        findViewById(R.id.relBack).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lstList);

        // The database must be initialised before wordsDb is read on the next line.
        EnglishSpeakingUtils.initWordsDb(this);
        topics = EnglishSpeakingUtils.wordsDb.getTopicSentences();

        setupAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                TopicSentence item = (TopicSentence) listView.getItemAtPosition(position);
                // The next screen receives LoadWords 0 and the topic text as stored.
                openTopic(item);
            }
        });

        // The banner is requested only while the hide-ads flag is 0.
        if (EnglishSpeakingUtils.getHideAds(this) == 0)
            loadAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView stays null when ads are hidden, hence the check.
        if (adView != null) adView.destroy();
    }

    private void loadAd() {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.adViewContainer);

            // Create a AdView
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);


            // Add the AdView
            layout.addView(adView);

            // Initiate a generic request to load it with an ad
            AdRequest request = new AdRequest.Builder().build();
            // Utilize a reusable method to find the appopriate ad size
            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);

            // Set the adSize for the AdView
            adView.setAdSize(adSize);

            // Request an Ad
            adView.loadAd(request);
        } catch (NoClassDefFoundError e) {
            if (adView != null) adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    }

    private void setupAdapter() {
        // Any failure while building or setting the adapter is ignored, which leaves the list
        // empty.
        try {
            adapter = new TopicAdapter(this, R.layout.row_sentencetopic, topics);
            listView.setAdapter(adapter);
        } catch (Exception e) {

        }
    }

    private void openTopic(TopicSentence item) {
        Intent intent = new Intent(this, WordPlayVC.class);
        intent.putExtra("LoadWords", 0);
        intent.putExtra("Topic", item.topic);
        startActivity(intent);
    }

    private String unescapeQuotes(String text) {
        // Replaces each "@x@" with a double quote: He said @x@hi@x@ becomes He said "hi".
        return text.replace("@x@", "\"");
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
