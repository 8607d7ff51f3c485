/*
 * Shows a list of story topics. Tapping one opens ShortLessonLookupVC filtered by a short topic
 * code and given a display title, while the back row closes the screen. A banner ad is added to
 * adViewContainer only while the hide-ads flag, which StartScreen's purchase check stores, is 0.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import com.norvotia.englishspeaking.R;

import app.database.EnglishSpeakingUtils;

public class StoryTagsVC extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created only when the banner is set up; stays null while hide-ads is on.
     */
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_story_tags);

        getWindow().setStatusBarColor(Color.parseColor("#2C2E2E"));

        // Every tappable row, back included, routes to onClick, which dispatches on the view id.
        findViewById(R.id.relBack).setOnClickListener(this);
        TextView title = findViewById(R.id.txtNavTitle);
        title.setText("Topics");

        findViewById(R.id.relAllStories).setOnClickListener(this);
        findViewById(R.id.relAnimal).setOnClickListener(this);
        findViewById(R.id.relArt).setOnClickListener(this);
        findViewById(R.id.relAstronomy).setOnClickListener(this);
        findViewById(R.id.relEnvironment).setOnClickListener(this);
        findViewById(R.id.relEntertainment).setOnClickListener(this);
        findViewById(R.id.relFinance).setOnClickListener(this);
        findViewById(R.id.relFood).setOnClickListener(this);
        findViewById(R.id.relFruit).setOnClickListener(this);
        findViewById(R.id.relGeography).setOnClickListener(this);
        findViewById(R.id.relHistory).setOnClickListener(this);
        findViewById(R.id.relJob).setOnClickListener(this);
        findViewById(R.id.relLandmark).setOnClickListener(this);
        findViewById(R.id.relNature).setOnClickListener(this);
        findViewById(R.id.relScience).setOnClickListener(this);
        findViewById(R.id.relSport).setOnClickListener(this);
        findViewById(R.id.relTechnology).setOnClickListener(this);

        // A flag value of 0 means no hide-ads purchase was found, so the banner is shown; any
        // other value skips it.
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {
            setupAdBanner();
        }
    }

    private void setupAdBanner() {
        try {
            LinearLayout ll = findViewById(R.id.adViewContainer);

            // The view is created in code and added to the container. It starts visible, and the
            // listener hides it if loading fails.
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    adView.setVisibility(View.GONE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            ll.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
            // The size must be set before loadAd, because an AdView without a size cannot load.
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
                finish();
                break;
            // All Stories passes an empty topic code; each other row passes a three-letter code.
            case R.id.relAllStories:
                openLessonList("", "All Stories");
                break;
            case R.id.relAnimal:
                openLessonList("ani", "Animal");
                break;
            case R.id.relArt:
                openLessonList("art", "Art & Culture");
                break;
            case R.id.relAstronomy:
                openLessonList("ast", "Astronomy");
                break;
            case R.id.relEnvironment:
                openLessonList("env", "Environment");
                break;
            case R.id.relEntertainment:
                openLessonList("ent", "Entertainment");
                break;
            case R.id.relFinance:
                openLessonList("fin", "Finance");
                break;
            case R.id.relFood:
                openLessonList("foo", "Food And Drink");
                break;
            case R.id.relFruit:
                openLessonList("fru", "Fruit And Vegetables");
                break;
            case R.id.relGeography:
                openLessonList("geo", "Geography");
                break;
            case R.id.relHistory:
                openLessonList("his", "History");
                break;
            case R.id.relJob:
                openLessonList("occ", "Work And Job");
                break;
            case R.id.relLandmark:
                openLessonList("lan", "Landmark");
                break;
            case R.id.relNature:
                openLessonList("nat", "Nature");
                break;
            case R.id.relScience:
                openLessonList("sci", "Science");
                break;
            case R.id.relSport:
                openLessonList("spo", "Sport");
                break;
            case R.id.relTechnology:
                openLessonList("tec", "Technology");
                break;
        }
    }

    /**
     * Every topic opens the same lookup screen with fixed extras: LessonType 0, Category "0" as a
     * string and Favorite 0. Only Topic and Title vary between rows.
     */
    private void openLessonList(String topic, String title) {
        Intent i = new Intent(this, ShortLessonLookupVC.class);
        i.putExtra("LessonType", 0);
        i.putExtra("Category", "0");
        i.putExtra("Favorite", 0);
        i.putExtra("Topic", topic);
        i.putExtra("Title", title);
        startActivity(i);
    }
}
