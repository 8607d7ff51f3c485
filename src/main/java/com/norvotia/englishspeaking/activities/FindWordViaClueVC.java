/*
 * Runs a multiple-choice quiz in which each clue, read from a pipe-separated asset file, is shown
 * with four shuffled word choices. onCreate loads the entries, restores the last correctly
 * answered index from the stored "word_finder" value, and shows the following clue or the finish
 * state. A tap on a choice goes through onClick to checkAnswer, which on a match saves progress
 * and animates in the continue bar and optional fact. onContinue then advances currentIndex and
 * calls showNextClue until the last entry is passed. The hear button streams an MP3 named by the
 * entry id, and a banner ad is added unless ads are hidden.
 */
package com.norvotia.englishspeaking.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvotia.englishspeaking.R;

import app.database.EnglishSpeakingUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Handles every click itself: onClick dispatches by view id, so each listener registered in
 * onCreate needs a matching case there.
 */
public class FindWordViaClueVC extends AppCompatActivity implements View.OnClickListener {
    private TextView clueText, factText;
    private Button answerButton1, answerButton2, answerButton3, answerButton4, continueButton;
    private RelativeLayout continueLayout;
    private LinearLayout finishLayout;
    private ProgressBar progressBar;
    /**
     * Parsed entries in file order; stays null until onCreate, and loadClueEntries returns null if
     * any line fails to parse.
     */
    private ArrayList<ClueEntry> clueEntries = null;
    /**
     * Index into clueEntries of the clue on screen, whereas the stored "word_finder" value holds
     * the last index answered correctly.
     */
    private int currentIndex = 0;
    private AdView adView = null;
    private boolean answerWrong = false;
    private ImageButton hearButton;
    /**
     * True from a playback request until completion or error, so a second hear tap is ignored
     * meanwhile.
     */
    private boolean audioPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_findwordviaclue);
        ImageButton backButton = (ImageButton) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        RelativeLayout relback = (RelativeLayout) findViewById(R.id.relBack);
        relback.setOnClickListener(this);
        clueText = (TextView) findViewById(R.id.txtClue);
        factText = (TextView) findViewById(R.id.txtFact);
        answerButton1 = (Button) findViewById(R.id.btnAnswer1);
        answerButton2 = (Button) findViewById(R.id.btnAnswer2);
        answerButton3 = (Button) findViewById(R.id.btnAnswer3);
        answerButton4 = (Button) findViewById(R.id.btnAnswer4);
        continueButton = (Button) findViewById(R.id.btnContinue);
        continueLayout = (RelativeLayout) findViewById(R.id.relContinue);
        finishLayout = (LinearLayout) findViewById(R.id.relFinish);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        hearButton = (ImageButton) findViewById(R.id.btnHear);

        answerButton1.setOnClickListener(this);
        answerButton2.setOnClickListener(this);
        answerButton3.setOnClickListener(this);
        answerButton4.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        hearButton.setOnClickListener(this);

        //create clue answer entries
        clueEntries = loadClueEntries(FindWordViaClueVC.this, "data/find_words_by_clue.txt");

        //init progress bar
        progressBar.setMax(clueEntries.size());

        // The stored value is the index of the last clue answered correctly; a missing or empty
        // value means a fresh start at clue 0 with zero progress.
        String index = EnglishSpeakingUtils.getStringValue(this, "word_finder");
        if (index == null || index.equals("")) {
            currentIndex = 0;
            progressBar.setProgress(0);
            showNextClue();
        }
        else
        {
            currentIndex = Integer.parseInt(index);
            // Resume at the clue after the saved one. With 10 entries, a saved "3" gives
            // currentIndex 4 and progress 4 (clues 0 to 3 done), a saved "8" shows the last clue,
            // and a saved "9" goes straight to the finish state.
            if (currentIndex < clueEntries.size() - 1 )
            {
                currentIndex++;

                showNextClue();
                // showNextClue does not touch the progress bar, so it is set here; the value
                // equals the number of clues already answered.
                updateProgress(currentIndex);
            }
            else
            {
                showFinishState();
            }
        }

        // The banner is built only when the stored hide-ads setting is 0.
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {
            setupAdView();
        }
    }

    /**
     * Replaces the quiz controls with the finish message and fills the progress bar; reached both
     * on a resume past the last clue and on continuing from it.
     */
    private void showFinishState()
    {
        finishLayout.setVisibility(View.VISIBLE);
        clueText.setText("You are a talented detective");
        hearButton.setVisibility(View.GONE);
        factText.setVisibility(View.INVISIBLE);
        continueLayout.setVisibility(View.INVISIBLE);
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        progressBar.setProgress(progressBar.getMax());
    }

    /**
     * Empty hook run when the first answer button's pulse starts in showNextClue.
     */
    private static void onAnswerAnimationStart(Animator animator) {
    }

    /**
     * Empty hook passed to the clue text's bounce animation as its start callback.
     */
    private static void onClueAnimationStart(Animator animator) {
    }

    /**
     * Builds the banner at runtime, adds it to the adViewContainer layout and starts a load; the
     * listener keeps it visible on success and sets it to GONE on failure so it takes no space.
     */
    private void setupAdView() {
        try {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.adViewContainer);
            this.adView = new AdView(this);
            this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // On onAdLoaded() the ad view is shown, and on onAdFailedToLoad() it is hidden.
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    adView.setVisibility(View.GONE);
                }
            });
            this.adView.setVisibility(View.VISIBLE);
            mainLayout.addView(this.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
            this.adView.setAdSize(adSize);
            this.adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Advances to the next clue, or shows the finish state when currentIndex is already the last
     * entry. With 10 entries, currentIndex 8 moves to 9, while 9 finishes.
     */
    private void onContinue()
    {
        continueButton.setEnabled(false);
        //----------if this is last item then show finish message/view
        if (currentIndex < clueEntries.size() - 1)
        {
            currentIndex++;
            showNextClue();
        }
        else
        {
            showFinishState();
        }
        continueButton.setEnabled(true);
    }

    /**
     * Streams clue audio; audioPlaying makes a tap during playback a no-op, and the hear icon
     * shows the disabled image until completion or error resets it and releases the player.
     */
    private void playAudio(String url) {
        if(audioPlaying)
            return;

        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0");
            Uri uri = Uri.parse(url);
            // Calls the setDataSource(Context, Uri, Map) overload through reflection so the
            // User-Agent header map goes with the request; a failure here lands in the empty catch
            // before audioPlaying is set, so the button stays usable.
            mediaPlayer.getClass()
                    .getMethod("setDataSource", new Class[]{Context.class, Uri.class, Map.class})
                    .invoke(mediaPlayer, this, uri, headers);
            hearButton.setImageResource(R.drawable.pronounce_disabled);
            audioPlaying = true;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    audioPlaying = false;
                    hearButton.setImageResource(R.drawable.pronounce);
                    mediaPlayer.release();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    audioPlaying = false;
                    hearButton.setImageResource(R.drawable.pronounce);
                    mediaPlayer.release();
                    return true; // Return true if the error has been handled
                }
            });

            // Preparation is asynchronous, so playback starts only from this callback once the
            // stream is ready.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {
        }
    }

    /**
     * Reads the asset line by line. Lines that are blank or start with // after trimming are
     * skipped. Every other line must hold at least seven |-separated columns: id, clue, four
     * choices, answer, then an optional fact.
     */
    private ArrayList<ClueEntry> loadClueEntries(Context context, String filePath)
    {
        try {
            ArrayList<ClueEntry> list = new ArrayList<>();
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("//") || line.trim().isEmpty()) {
                    continue;
                }
                // The pipe is escaped because split takes a regex. "5|Clue|a|b|c|d|b|" splits into
                // seven columns, since trailing empty strings are dropped, so fact stays empty.
                String[] columns = line.split("\\|");
                int id = Integer.parseInt(columns[0].trim());
                String clue = columns[1].trim();
                String choice1 = columns[2].trim();
                String choice2 = columns[3].trim();
                String choice3 = columns[4].trim();
                String choice4 = columns[5].trim();
                String answer = columns[6].trim();
                String fact = "";
                if(columns.length >= 8)
                    fact = columns[7].trim();
                ClueEntry entry = new ClueEntry(id, clue, choice1, choice2, choice3, choice4, answer, fact);
                list.add(entry);
            }
            reader.close();
            inputStream.close();
            return list;
        }
        catch (Exception ex)
        {
            // A missing column or a non-numeric id on any line discards the whole list rather than
            // skipping that line.
            return null;
        }
    }

    /**
     * Compares the tapped button's text, ignoring case, with the current entry's answer, so the
     * answer column must match one of the four choices for the clue to be solvable.
     */
    private void checkAnswer(String answer, Button button)
    {
        // Once a correct answer has shown the continue bar, further taps are ignored until
        // showNextClue hides it again.
        if (continueLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }

        if (answer.equalsIgnoreCase(clueEntries.get(currentIndex).answer) )
        {
            // Correct answer
            updateProgress(currentIndex + 1);
            // Saves the index just answered, not the next one; onCreate adds one when resuming.
            // Progress becomes currentIndex + 1, the count of answered clues.
            EnglishSpeakingUtils.setStringValue(FindWordViaClueVC.this, "word_finder", Integer.toString(currentIndex));
            button.setBackgroundResource(R.drawable.button_bgr_green);
            YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .onStart(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            continueLayout.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(continueLayout);
            // The fact is animated in only when the entry has one; its text was already set by
            // showNextClue.
            if (!clueEntries.get(currentIndex).fact.equals("")) {
                YoYo.with(Techniques.FadeInUp)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(500)
                        .repeat(0)
                        .onStart(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                factText.setVisibility(View.VISIBLE);
                            }
                        })
                        .playOn(factText);
            }
        }
        else
        {
            // A wrong choice only turns red; the player may keep tapping other choices, and all
            // backgrounds return to gray on the next clue.
            answerWrong = true;
            // Wrong answer
            button.setBackgroundResource(R.drawable.button_bgr_red);
        }
    }

    /**
     * Resets the per-clue state and shows the entry at currentIndex. A null list or an
     * out-of-range index leaves only the reset applied, and any exception inside is swallowed.
     */
    private void showNextClue()
    {
        try {
            continueLayout.setVisibility(View.INVISIBLE);
            finishLayout.setVisibility(View.INVISIBLE);
            hearButton.setVisibility(View.VISIBLE);
            hearButton.setImageResource(R.drawable.pronounce);
            // Clearing the flag here lets the new clue's audio be requested at once.
            audioPlaying = false;

            answerWrong = false;

            if (clueEntries == null || currentIndex < 0 || currentIndex >= clueEntries.size()) {
                return; // Return if there are no entries or the index is out of bounds
            }

            ClueEntry entry = clueEntries.get(currentIndex);

            // Set clue and answer choices
            clueText.setText(entry.clue);
            factText.setText(entry.fact);
            String[] choices = {entry.choice1, entry.choice2, entry.choice3, entry.choice4};
            // Shuffle the choices
            List<String> shuffledChoices = java.util.Arrays.asList(choices);
            Collections.shuffle(shuffledChoices);
            shuffledChoices.toArray(choices);

            // Set text on buttons
            answerButton1.setText(choices[0]);
            answerButton2.setText(choices[1]);
            answerButton3.setText(choices[2]);
            answerButton4.setText(choices[3]);

            factText.setVisibility(View.INVISIBLE);

            answerButton1.setBackgroundResource(R.drawable.button_bgr_gray);
            answerButton2.setBackgroundResource(R.drawable.button_bgr_gray);
            answerButton3.setBackgroundResource(R.drawable.button_bgr_gray);
            answerButton4.setBackgroundResource(R.drawable.button_bgr_gray);

            // The clue bounces in over 400 ms while the buttons pulse one after another. Each 200
            // ms pulse starts the next one in its onEnd callback, from button 1 to button 4, about
            // 800 ms in all.
            YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(400)
                    .repeat(0)
                    .onStart(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            onClueAnimationStart(animator);
                        }
                    })
                    .playOn(clueText);
            YoYo.with(Techniques.Pulse)
                    .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(200)
                    .repeat(0)
                    .onStart(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            onAnswerAnimationStart(animator);
                        }
                    })
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {;
                            YoYo.with(Techniques.Pulse)
                                    .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                                    .interpolate(new AccelerateDecelerateInterpolator())
                                    .delay(0)
                                    .duration(200)
                                    .repeat(0)
                                    .onStart(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {}
                                    })
                                    .onEnd(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            YoYo.with(Techniques.Pulse)
                                                    .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                                                    .interpolate(new AccelerateDecelerateInterpolator())
                                                    .delay(0)
                                                    .duration(200)
                                                    .repeat(0)
                                                    .onStart(new YoYo.AnimatorCallback() {
                                                        @Override
                                                        public void call(Animator animator) {
                                                            onPulseStart(animator);
                                                        }
                                                    })
                                                    .onEnd(new YoYo.AnimatorCallback() {
                                                        @Override
                                                        public void call(Animator animator) {
                                                            YoYo.with(Techniques.Pulse)
                                                                    .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                                                                    .interpolate(new AccelerateDecelerateInterpolator())
                                                                    .delay(0)
                                                                    .duration(200)
                                                                    .repeat(0)
                                                                    .onStart(new YoYo.AnimatorCallback() {
                                                                        @Override
                                                                        public void call(Animator animator) {
                                                                        }
                                                                    })
                                                                    .playOn(answerButton4);
                                                        }
                                                    })
                                                    .playOn(answerButton3);
                                        }

                                        // Empty hook run when the third button's pulse starts.
                                        private void onPulseStart(Animator animator) {
                                        }
                                    })
                                    .playOn(answerButton2);
                        }
                    })
                    .playOn(answerButton1);
        } catch (Exception e) {
        }
    }

    // Method to update the progress
    private void updateProgress(int progress) {
        progressBar.setProgress(progress); // Set the progress value on the progress bar
    }

    /**
     * Routes each registered view by id; answer buttons pass their current label and themselves to
     * checkAnswer so that the tapped button can be coloured.
     */
    @Override
    public void onClick(View view)
    {
        String answer = "";
        Button button = null;
        switch (view.getId()) {
            case R.id.btnAnswer1:
                answer = answerButton1.getText().toString();
                button = answerButton1;
                checkAnswer(answer, button);
                break;
            case R.id.btnAnswer2:
                answer = answerButton2.getText().toString();
                button = answerButton2;
                checkAnswer(answer, button);
                break;
            case R.id.btnAnswer3:
                answer = answerButton3.getText().toString();
                button = answerButton3;
                checkAnswer(answer, button);
                break;
            case R.id.btnAnswer4:
                answer = answerButton4.getText().toString();
                button = answerButton4;
                checkAnswer(answer, button);
                break;
            case R.id.btnContinue:
                onContinue();
                break;
            case R.id.btnHear:
                // The audio file is named by the entry's numeric id, so id 12 requests
                // en_clue.12.mp3 from the media host.
                String url = "https://media.example/english_worddetective/en_clue." + clueEntries.get(currentIndex).id + ".mp3";
                playAudio(url);
                break;
            // Both the back icon and its surrounding layout close the activity.
            case R.id.backbutton:
                finish();
                break;
            case R.id.relBack:
                finish();
                break;
        }
    }

    // ClueEntry class to hold clue, choices, and answer data
    class ClueEntry {
        /**
         * Read from the first column; within this class it is used only to name the clue's audio
         * file.
         */
        int id;
        String clue;
        String choice1;
        String choice2;
        String choice3;
        String choice4;
        String answer;
        String fact;

        /**
         * Receives every column already trimmed; fact is empty, never null, when the line has no
         * eighth column, which the equals check in checkAnswer relies on.
         */
        ClueEntry(int id, String clue, String choice1, String choice2, String choice3, String choice4, String answer, String fact) {
            this.id = id;
            this.clue = clue;
            this.choice1 = choice1;
            this.choice2 = choice2;
            this.choice3 = choice3;
            this.choice4 = choice4;
            this.answer = answer;
            this.fact = fact;
        }
    }


}
