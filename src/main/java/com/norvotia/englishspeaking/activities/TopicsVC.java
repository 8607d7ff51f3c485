/*
 * Shows a menu of conversation topics and opens LessonLookupVC for whichever row is tapped.
 * onCreate inflates the layout and registers this activity as the click listener for the back row
 * and every topic row. It adds a banner ad only when EnglishSpeakingUtils.getHideAds returns 0.
 * onClick maps each row id to one of two launch helpers: most topics are sent as a name string
 * under list_type 2, and three are sent as a numeric topic_id with a title under list_type 1.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class TopicsVC extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
   private AdView adView;

   /**
    * Builds the banner in code and places it in adViewContainer. The AdView is created before any
    * call that can throw, so the catch blocks can still hide it; if construction itself fails the
    * field stays null and the method just returns. NoClassDefFoundError is an Error, not an
    * Exception, so it needs its own catch for the case where the ads classes cannot be loaded.
    */
   private void setupAdBanner() {
      try {
         LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.adViewContainer);
         this.adView = new AdView(this);
         this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
         // The banner becomes visible when an ad arrives and is removed from the layout (GONE) on
         // failure, so a failed slot takes no space.
         this.adView.setAdListener(new AdListener() {
            public void onAdFailedToLoad(LoadAdError errorCode) {
               TopicsVC.this.adView.setVisibility(View.GONE);
            }

            public void onAdLoaded() {
               TopicsVC.this.adView.setVisibility(View.VISIBLE);
            }
         });
         this.adView.setVisibility(View.VISIBLE);
         adContainer.addView(this.adView);
         AdRequest adRequest = new AdRequest.Builder().build();
         AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
         // The size is set before loadAd, because an AdView must have a size before it can load.
         this.adView.setAdSize(adSize);
         this.adView.loadAd(adRequest);
         return;
      } catch (NoClassDefFoundError e) {
         if (this.adView == null) {
            return;
         }
      } catch (Exception e) {
         if (this.adView == null) {
            return;
         }
      }

      // Hide the banner if the ads library is missing or failed
      this.adView.setVisibility(View.GONE);
   }

   /**
    * Opens the lesson list filtered by a topic name under list_type 2; the All Conversations row
    * passes "*" here instead of a name.
    */
   private void openTopicLessons(String topic) {
      Intent intent = new Intent(this, LessonLookupVC.class);
      intent.putExtra("list_type", 2);
      intent.putExtra("topic", topic);
      this.startActivity(intent);
   }

   /**
    * Opens the lesson list by numeric topic id under list_type 1, with the row's title sent
    * alongside the id.
    */
   private void openTopicLessonsById(int topicId, String title) {
      Intent intent = new Intent(this, LessonLookupVC.class);
      intent.putExtra("list_type", 1);
      intent.putExtra("topic_id", topicId);
      intent.putExtra("title", title);
      this.startActivity(intent);
   }

   public void onClick(View view) {
      // Only ids registered in onCreate arrive here; an id with no case falls out of the switch
      // and nothing happens. The introductions, around town and pastimes rows use ids 1, 2 and 3
      // through openTopicLessonsById; every other topic row goes by name.
      switch(view.getId()) {
      case R.id.relAllConversations:
         this.openTopicLessons("*");
         return;
      case R.id.relBack:
         this.finish();
         return;
      case R.id.relDailyLife:
         this.openTopicLessons("Daily Life");
         return;
      case R.id.relEntertainment:
         this.openTopicLessons("Entertainment");
         return;
      case R.id.relEnvironment:
         this.openTopicLessons("Environment");
         return;
      case R.id.relFood:
         this.openTopicLessons("Food");
         return;
      case R.id.relHealth:
         this.openTopicLessons("Health");
         return;
      case R.id.relIntroAndSmalltalk:
         this.openTopicLessonsById(1, "Introductions And Small Talk");
         return;
      case R.id.relScienceTech:
         this.openTopicLessons("Science & Technology");
         return;
      case R.id.relShopping:
         this.openTopicLessons("Shopping");
         return;
      case R.id.relSpecialEvents:
         this.openTopicLessons("Special Events");
         return;
      case R.id.relSports:
         this.openTopicLessons("Sports");
         return;
      case R.id.relTravel:
         this.openTopicLessons("Travel");
         return;
      case R.id.relWeather:
         this.openTopicLessons("Weather");
         return;
      case R.id.relPastimes:
         this.openTopicLessonsById(3, "Pastimes and Activities");
         return;
      case R.id.relAroundTown:
         this.openTopicLessonsById(2, "Around Town");
         return;
      case R.id.relSchoolLife:
         this.openTopicLessons("School Life");
         return;
      case R.id.relJobs:
         this.openTopicLessons("Jobs");
      }
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.avc_topics);
      ((TextView)this.findViewById(R.id.txtNavTitle)).setText("Topics");
      this.getWindow().setStatusBarColor(Color.parseColor("#404141"));
      this.findViewById(R.id.relBack).setOnClickListener(this);
      this.findViewById(R.id.relAllConversations).setOnClickListener(this);
      this.findViewById(R.id.relDailyLife).setOnClickListener(this);
      this.findViewById(R.id.relSchoolLife).setOnClickListener(this);
      this.findViewById(R.id.relHealth).setOnClickListener(this);
      this.findViewById(R.id.relFood).setOnClickListener(this);
      this.findViewById(R.id.relWeather).setOnClickListener(this);
      this.findViewById(R.id.relEnvironment).setOnClickListener(this);
      this.findViewById(R.id.relSpecialEvents).setOnClickListener(this);
      this.findViewById(R.id.relEntertainment).setOnClickListener(this);
      this.findViewById(R.id.relTravel).setOnClickListener(this);
      this.findViewById(R.id.relJobs).setOnClickListener(this);
      this.findViewById(R.id.relShopping).setOnClickListener(this);
      this.findViewById(R.id.relScienceTech).setOnClickListener(this);
      this.findViewById(R.id.relSports).setOnClickListener(this);
      this.findViewById(R.id.relIntroAndSmalltalk).setOnClickListener(this);
      this.findViewById(R.id.relAroundTown).setOnClickListener(this);
      this.findViewById(R.id.relPastimes).setOnClickListener(this);
      // Only a getHideAds value of 0 builds the banner; any other value leaves adViewContainer
      // empty.
      if (EnglishSpeakingUtils.getHideAds(this) == 0) {
         this.setupAdBanner();
      }

   }
}
