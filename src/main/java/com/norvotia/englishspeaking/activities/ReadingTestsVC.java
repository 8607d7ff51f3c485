/*
 * Shows a list of reading quizzes read from an asset file, colours each row by the user's stored
 * progress, and opens only quizzes up to the next unplayed one. onCreate reads the progress
 * number, builds the items list, may append a "Coming soon" row, binds QuizAdapter and scrolls
 * near the next quiz. onResume reads progress again and refreshes the same list. The progress
 * field is shared by the row colouring, the click filter and the scroll; the quiz whose id is
 * progress + 1 is the current one. A ViewFlipper shows a welcome page until the start button
 * stores a flag, and a banner ad is added when ads are not hidden.
 */
package com.norvotia.englishspeaking.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class ReadingTestsVC extends Activity implements
        android.view.View.OnClickListener {

    /**
     * The same list instance is passed to QuizAdapter, so rows appended here later appear after
     * notifyDataSetChanged.
     */
    private ArrayList<QuizItem> items;
    private ListView list;
    private QuizAdapter adapter;
    /**
     * Count of finished quizzes from getAesReadingId; ids are compared against progress + 1 to
     * pick the current, played and future rows.
     */
    private int progress = 0;
    private AdView adView;
    private ViewFlipper viewFlipper;
    /**
     * Preference key; an empty stored value means the welcome page has not been dismissed yet.
     */
    private String keyWelcomeMsg = "elearning_reading_welcome";


    /**
     * Holds a row's title and container so a recycled row skips findViewById; attached to the row
     * with setTag.
     */
    private class ViewHolder {
        public TextView tvw;
        public RelativeLayout rel;
    }

    /**
     * The id stays as text from the asset file and is parsed with Integer.parseInt wherever it is
     * compared, so a non-numeric id throws NumberFormatException.
     */
    private class QuizItem {
        public String id;
        public String title;

        public QuizItem(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    private class QuizAdapter extends ArrayAdapter<QuizItem> {
        private ArrayList<QuizItem> items;

        public QuizAdapter(Context context, int textViewResourceId,
                           ArrayList<QuizItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Inflates a row only when there is no convertView to reuse. Every branch below resets the
         * text colour, typeface and background, because a recycled row still carries the styling
         * of the position it showed before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_reading_test, null);
                holder = new ViewHolder();
                holder.rel = (RelativeLayout) convertView.findViewById(R.id.relContainer);
                holder.tvw = (TextView) convertView.findViewById(R.id.txtTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            QuizItem o = items.get(position);
            if (o != null) {
                holder.tvw.setText(o.title);

                //The "Coming soon" row
                if (Integer.parseInt(o.id) == 0) {
                    holder.tvw.setTextColor(Color.parseColor("#D8D8D9"));
                    holder.tvw.setTypeface(null, Typeface.NORMAL);
                    holder.rel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    holder.tvw.setTextColor(Color.parseColor("#DAEEF1"));
                    holder.tvw.setTypeface(null, Typeface.NORMAL);
                    holder.rel.setBackgroundColor(Color.parseColor("#FFFFFF"));

                    // With progress 4, id 5 is the current quiz, ids above 5 are future, and ids 1
                    // to 4 are already played.
                    if (Integer.parseInt(o.id) == (progress + 1)) {
                        //Current quiz
                        holder.tvw.setTextColor(Color.parseColor("#FFFFFF"));
                        holder.rel.setBackgroundColor(Color.parseColor("#F7AE10"));
                        holder.tvw.setTypeface(null, Typeface.BOLD);
                    } else if (Integer.parseInt(o.id) > (progress + 1)) {
                        //Future quizzes. Greyed
                        holder.tvw.setTextColor(Color.parseColor("#D5D5D5"));
                        holder.tvw.setTypeface(null, Typeface.NORMAL);
                    } else if (Integer.parseInt(o.id) < (progress + 1)) {
                        //Ones already played
                        holder.tvw.setTextColor(Color.parseColor("#FFFFFF"));
                        holder.tvw.setTypeface(null, Typeface.NORMAL);
                        holder.rel.setBackgroundColor(Color.parseColor("#0CE39E"));
                    }
                }
            }

            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reading_tests);

        // Must be read before addComingSoonItem and the adapter use it.
        progress = EnglishSpeakingUtils.getAesReadingId(this);

        findViewById(R.id.relBack).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.btnStart).setOnClickListener(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        list = (ListView) findViewById(R.id.lstList);

        // The list must be filled before addComingSoonItem reads its last row and before
        // setupAdapter wraps it.
        loadQuizList();
        addComingSoonItem();

        setupAdapter();

        list.setOnItemClickListener((parent, view, position, id) -> onQuizItemClick(parent, view, position, id));

        // Runs after the adapter is set so that setSelection has rows to move to.
        scrollToNextQuiz();

        String shown = EnglishSpeakingUtils.getStringValue(this, keyWelcomeMsg);
        // No stored flag shows the welcome page (child 0); any stored value goes straight to the
        // list (child 1).
        if (shown.equalsIgnoreCase(""))
            viewFlipper.setDisplayedChild(0);
        else
            viewFlipper.setDisplayedChild(1);

        // The banner is requested only while the hide-ads flag is 0.
        if (EnglishSpeakingUtils.getHideAds(this) == 0)
            loadAd();

    }

    /**
     * Appends the row when progress equals the id of the last quiz in the list. An empty list
     * makes items.get(size - 1) throw IndexOutOfBoundsException.
     */
    private void addComingSoonItem() {
        //Add the "Coming soon" only if they finished all quizzes
        if (progress == Integer.parseInt(items.get(items.size() - 1).id)) {
            if (!items.contains(new QuizItem("0", "Coming soon"))) {
                // Once this row is added the last id is 0, so a later call passes the progress
                // check only when progress is 0.
                items.add(new QuizItem("0", "Coming soon"));
            }
        }
    }

    private void scrollToNextQuiz() {
        for (int i = 0; i < items.size(); i++) {
            //If the ID of the quiz is progress + 1, then scroll to a few rows above it
            if ((Integer.parseInt(items.get(i).id) == (progress + 1))) {
                // Keeps up to three rows above the current quiz: a match at index 5 selects row 2,
                // and a match at index 3 or lower selects row 0.
                int pos = (i - 3 > 0 ? i - 3 : 0);
                list.setSelection(pos);
                break;
            }
        }

    }

    /**
     * Each non-empty line of the asset is "id|title". For example, "3|Some title" becomes
     * QuizItem("3", "Some title").
     */
    private void loadQuizList() {
        String reading_list = EnglishSpeakingUtils.readAssetText(this, "data/reading_quizzes/_reading_list.txt");
        String[] rows = reading_list.split("\n");
        items = new ArrayList<QuizItem>();
        for (String row : rows) {
            // Blank lines and lines starting with "//" are skipped.
            if (row.trim().length() > 0 && !row.startsWith("//")) {
                String[] column = row.split("\\|");
                // A line without a '|' has no column[1] and throws ArrayIndexOutOfBoundsException.
                QuizItem item = new QuizItem(column[0], column[1]);
                items.add(item);
            }

        }
    }

    private void onQuizItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuizItem item = (QuizItem) list.getItemAtPosition(position);
        // Opens only ids from 1 to progress + 1; with progress 4, ids 1 to 5 open. The "Coming
        // soon" row (id 0) and future quizzes do nothing.
        if (Integer.parseInt(item.id) > 0 && Integer.parseInt(item.id) <= (progress + 1)) {
            openQuizDetail(item);
        }
    }

    /**
     * Builds a banner AdView in code, places it in adViewContainer, sizes it with getAdSize and
     * requests an ad.
     */
    private void loadAd() {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.adViewContainer);

            // Create a AdView
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            // The view is shown again when an ad arrives and removed from layout when loading
            // fails.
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
            // Covers a missing ads library class at runtime and any setup error; the view is
            // hidden only if it was already created.
            if (adView != null) adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    }

    private void setupAdapter() {
        adapter = new QuizAdapter(this, R.layout.row_reading_test, items);
        list.setAdapter(adapter);
    }

    private void openQuizDetail(QuizItem item) {
        Intent intent = new Intent(this, ReadingTestDetailVC.class);
        // The detail screen receives the numeric quiz id and its title.
        intent.putExtra("quiz_id", Integer.parseInt(item.id));
        intent.putExtra("title", item.title);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Progress may have advanced while the detail screen was open, so it is read again
            // before the rows are repainted.
            progress = EnglishSpeakingUtils.getAesReadingId(this);
            //If they just finished completing all quizes, then the progress equals the last quiz id
            //then, add "Coming soon" to the list
            addComingSoonItem();

            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
            case R.id.imgBack:
                finish();
                break;
            case R.id.btnStart:
                // Storing "1" makes onCreate open on the list from now on.
                EnglishSpeakingUtils.setStringValue(this, keyWelcomeMsg, "1");
                viewFlipper.setDisplayedChild(1);
                break;

        }
    }
}
