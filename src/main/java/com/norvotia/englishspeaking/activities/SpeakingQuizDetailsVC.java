/*
 * Runs a three-stage practice session for one topic inside a single ViewFlipper. The first stage
 * is sentence building: the user taps shuffled word tiles into a target row. The second is a
 * four-choice phrase quiz. For non-English users a third stage follows, a translation quiz.
 * Progress in each stage is a counter saved through EnglishSpeakingUtils after every correct
 * answer. onCreate restores those counters and picks the page to show. Taps on fixed buttons go
 * through one onClick dispatcher, and each dynamic tile has its own listener. One MediaPlayer and
 * the inputLocked flag are shared across the stages.
 */
package com.norvotia.englishspeaking.activities;

import model.SpeakingPhrase;
import model.SpeakingSentence;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import app.database.EnglishSpeakingUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norvotia.englishspeaking.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements View.OnClickListener so every fixed button registered in onCreate is handled by the
 * single onClick method. Word tiles are created at run time and attach their own anonymous
 * listeners instead.
 */
public class SpeakingQuizDetailsVC extends AppCompatActivity implements View.OnClickListener {

    /**
     * Page 0 is sentence building, page 1 the phrase quiz, page 2 the translation quiz and page 3
     * the congratulations screen; the quiz loaders only fill views, so the page must be switched
     * separately.
     */
    private ViewFlipper viewFlipper;

    // ---- Sentence building (ViewFlipper page 0) ----
    private ArrayList<SpeakingSentence> sentences = null;
    private Button clearButton, nextButton, continueButton;
    private ImageButton pronounceButton;
    private TextView infoText;
    private FlowLayout targetLayout, sourceLayout;
    private TextView emptyTargetText;
    /**
     * Set true after a correct sentence so tile taps and Clear are ignored until loadSentence
     * clears it; the quiz loaders also clear it, but the quiz answer handlers never read it.
     */
    private boolean inputLocked = false;
    private int sentenceIndex = 0;
    /**
     * Lets returnTargetTile skip the hide animation when no result label is showing.
     */
    private Boolean infoVisible = false;
    private MediaPlayer mediaPlayer;
    /**
     * True from the moment loading starts until completion, error, failure or a stopping tap; both
     * pronounce buttons share it because they share one player.
     */
    private boolean isAudioPlaying = false;
    /**
     * Equals sentences.size() - 1, so an empty topic gives -1 and even a saved index of 0 counts
     * as finished in onCreate.
     */
    private int lastSentenceIndex = 0;
    /**
     * Kept after shuffling so Clear can rebuild the source row in the same order without
     * reshuffling.
     */
    private ArrayList<String> shuffledWords;

    // ---- Word quiz (ViewFlipper page 1) ----
    private ArrayList<SpeakingPhrase> topicWords;
    /**
     * Only this copy is shuffled, which leaves topicWords in file order so wordIndex and
     * sentenceQuizIndex keep pointing at the same phrase.
     */
    private ArrayList<SpeakingPhrase> wordPool; // copy of topicWords, shuffled to pick distractors
    private Button quiz2Answer1, quiz2Answer2, quiz2Answer3, quiz2Answer4;
    private Button quiz2NextButton;
    /**
     * topicWords.size() - 1; it is the end bound for both quizzes, because both iterate over
     * topicWords.
     */
    private int lastWordIndex = 0;

    // ---- Sentence quiz (ViewFlipper page 2) ----
    private TextView quiz3QuestionText;
    private Button quiz3Answer1, quiz3Answer2, quiz3Answer3, quiz3Answer4;
    private Button quiz3NextButton;

    // ---- Common ----
    private int topicOrder = 0;
    private String topicId = "";
    private int wordIndex = 0;
    /**
     * The translation quiz has its own saved counter but walks the same topicWords list as the
     * phrase quiz.
     */
    private int sentenceQuizIndex = 0;
    private AdView adView;
    private TextView loadingText;
    /**
     * Replaced in onCreate by the stored user language; any value other than "en"
     * (case-insensitive) adds the translation quiz stage.
     */
    private String languageCode = "en";

    // ---- Helpers to un-highlight and hide info ----

    private void resetTileBackgrounds() {
        // Puts every target tile, visible or not, on the button3 background after a wrong attempt,
        // replacing button5 or any earlier highlight.
        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View child = targetLayout.getChildAt(i);
            child.setBackgroundResource(R.drawable.button3);
        }
    }

    /**
     * Makes the label visible and sets the flag before starting the 700 ms entrance animation, so
     * a tap during the animation already sees infoVisible as true.
     */
    private void showInfoIn() {
        infoText.setVisibility(View.VISIBLE);
        infoVisible = true;
        YoYo.with(Techniques.RotateInDownLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(infoText);
    }

    /**
     * Clears the flag at once so repeated taps don't start another exit animation. The text is
     * emptied only after the 400 ms animation ends, which keeps the word readable while it rotates
     * out. The view itself stays VISIBLE.
     */
    private void hideInfo() {
        infoVisible = false;
        YoYo.with(Techniques.RotateOutUpRight)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator a) {}
                    @Override
                    public void onAnimationEnd(Animator a) {
                        // Posts the text reset to the handler of the creating thread's looper,
                        // which is the UI thread because hideInfo is only called from UI
                        // callbacks.
                        new Handler().post(new Runnable() {
                            @Override public void run() { infoText.setText(""); }
                        });
                    }
                    @Override public void onAnimationCancel(Animator a) {}
                    @Override public void onAnimationRepeat(Animator a) {}
                })
                .playOn(infoText);
    }

    // ================================================================
    // Navigation — advance to next content
    // ================================================================

    private void advanceSentence() {
        // sentenceIndex was already advanced by showResult. Next is only enabled while that index
        // is ≤ lastSentenceIndex, so the sentence loaded here is in range.
        loadSentence();
    }

    private void advanceWordQuiz() {
        // wordIndex was already advanced by checkWordAnswer; once it reaches topicWords.size() the
        // phrase stage is over.
        if (wordIndex < topicWords.size()) {
            loadWordQuestion();
        } else {
            // Non-English users continue with the translation quiz
            if (!languageCode.equalsIgnoreCase("en")) {
                continueSentenceQuiz();
            } else {
                // English users have no third stage, so the topic is completed here: counters
                // zeroed, next topic order stored, congratulations shown.
                resetProgress();
                viewFlipper.setDisplayedChild(3); // Congratulations
            }
        }
    }

    // ================================================================
    // Reusable audio playback with toggle
    // ================================================================

    private void playAudio(String audioFile, final ImageButton button, final TextView loadingTextView) {
        try {
            // With no connection only a dialog is shown, and the playing flag and icon are left
            // unchanged.
            if (!EnglishSpeakingUtils.isNetworkConnected(this)) {
                EnglishSpeakingUtils.showMessageDialog(this, "Internet is unavailable!");
                return;
            }

            // A tap while audio is loading or playing stops it, releases the player and resets the
            // button instead of starting another player.
            if (isAudioPlaying) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                button.setImageResource(R.drawable.playnow);
                isAudioPlaying = false;
                return;
            }

            // Set before the asynchronous prepare, so a second tap while the clip is still loading
            // takes the stop branch above.
            isAudioPlaying = true;
            loadingTextView.setText("Loading...");
            // The disabled icon marks the loading phase; onPrepared switches it to the stop icon
            // when playback begins.
            button.setImageResource(R.drawable.playnow_disabled);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());

            // Sent with the stream request as a browser-style User-Agent header.
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0");

            // The URL is the host path plus topicId and file name; for example topic t5 and file
            // t5.3.mp3 end the URL in /t5/t5.3.mp3.
            String audioUrl = "https://media.example/speaking_us/" + topicId + "/" + audioFile;
            Uri uri = Uri.parse(audioUrl);

            // Looks up the public setDataSource(Context, Uri, Map) overload at run time and
            // invokes it. Any lookup or invocation failure lands in the catch block below, which
            // returns the button to its idle state.
            Method setDataSourceMethod = mediaPlayer.getClass().getMethod(
                    "setDataSource", Context.class, Uri.class, Map.class);
            setDataSourceMethod.invoke(mediaPlayer, this, uri, headers);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadingTextView.setText("");
                    button.setImageResource(R.drawable.stopnow);
                    mp.start();
                }
            });

            // Returns immediately; onPrepared later updates the label and icon and starts
            // playback.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Natural end of the clip: restores the idle icon and flag and releases this
                    // player.
                    isAudioPlaying = false;
                    loadingTextView.setText("");
                    button.setImageResource(R.drawable.playnow);
                    mp.release();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isAudioPlaying = false;
                    button.setImageResource(R.drawable.playnow);
                    mp.release();
                    loadingTextView.setText("Error (Code " + what + ")");
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });

        } catch (Exception ex) {
            // Any setup exception resets the flag and icon so the next tap tries a fresh player.
            isAudioPlaying = false;
            button.setImageResource(R.drawable.playnow);
        }
    }

    // ================================================================
    // View switching helpers
    // ================================================================

    private void showSentenceView() {
        // The page index matches the order of the children in the layout; see the viewFlipper
        // field.
        viewFlipper.setDisplayedChild(0);
    }

    private void showWordQuizView() {
        viewFlipper.setDisplayedChild(1);
    }

    private void showSentenceQuizView() {
        viewFlipper.setDisplayedChild(2);
    }

    // ================================================================
    // Sentence building — load a sentence into the UI
    // ================================================================

    private void refillSourceTiles() {
        // Redraws every word from shuffledWords as a visible tile, so it undoes all placements at
        // once.
        sourceLayout.removeAllViews();
        for (String word : shuffledWords) {
            addSourceTile(word, sourceLayout);
        }
    }

    private void loadSentence() {
        // Requires sentenceIndex to be within sentences. It unlocks input and disables Next until
        // this sentence is solved.
        inputLocked = false;
        setButtonActive(nextButton, false);

        // Always runs the exit animation, even if no label was showing, so a previous CORRECT does
        // not linger.
        hideInfo();

        String sentenceText = sentences.get(sentenceIndex).text;
        shuffledWords = EnglishSpeakingUtils.splitWords(sentenceText);
        Collections.shuffle(shuffledWords);

        targetLayout.removeAllViews();
        emptyTargetText.setVisibility(View.VISIBLE);
        // Continue is only shown after the final sentence, so it is hidden for every new sentence.
        continueButton.setVisibility(View.INVISIBLE);

        refillSourceTiles();
    }

    // ================================================================
    // Word quiz — load the next word question
    // ================================================================

    private void loadWordQuestion() {
        // Resets the four answer buttons to enabled and neutral and hides Next before a new
        // question is built.
        inputLocked = false;
        quiz2Answer1.setEnabled(true);
        quiz2Answer2.setEnabled(true);
        quiz2Answer3.setEnabled(true);
        quiz2Answer4.setEnabled(true);
        quiz2NextButton.setVisibility(View.INVISIBLE);
        quiz2Answer1.setBackgroundResource(R.drawable.bgr_50);
        quiz2Answer2.setBackgroundResource(R.drawable.bgr_50);
        quiz2Answer3.setBackgroundResource(R.drawable.bgr_50);
        quiz2Answer4.setBackgroundResource(R.drawable.bgr_50);

        if (wordIndex < topicWords.size()) {
            ArrayList<String> answers = new ArrayList<>();
            // The correct phrase always goes in first, and up to three distractors follow from the
            // freshly shuffled pool.
            answers.add(topicWords.get(wordIndex).text);

            Collections.shuffle(wordPool);
            for (SpeakingPhrase word : wordPool) {
                if (answers.size() >= 4) break;
                // Skips any pool entry whose text matches the current phrase ignoring case. The
                // topic therefore needs at least three other distinct phrases, or answers holds
                // fewer than four entries and get(3) throws.
                if (!word.text.equalsIgnoreCase(topicWords.get(wordIndex).text)) {
                    answers.add(word.text);
                }
            }
            // Shuffling after the fill moves the correct answer, which otherwise would always sit
            // on the first button.
            Collections.shuffle(answers);

            quiz2Answer1.setText(answers.get(0));
            quiz2Answer2.setText(answers.get(1));
            quiz2Answer3.setText(answers.get(2));
            quiz2Answer4.setText(answers.get(3));
            // Text shrinks from 18 sp down to 10 sp in 1 sp steps so long phrases fit their
            // buttons.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz2Answer1, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz2Answer2, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz2Answer3, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz2Answer4, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    // ================================================================
    // Sentence quiz — load the next sentence question
    // ================================================================

    private void loadSentenceQuestion() {
        // Same flow as loadWordQuestion, but the question shows the phrase text and all four
        // answers are translations into languageCode.
        inputLocked = false;
        quiz3Answer1.setEnabled(true);
        quiz3Answer2.setEnabled(true);
        quiz3Answer3.setEnabled(true);
        quiz3Answer4.setEnabled(true);
        quiz3NextButton.setVisibility(View.INVISIBLE);
        quiz3Answer1.setBackgroundResource(R.drawable.bgr_50);
        quiz3Answer2.setBackgroundResource(R.drawable.bgr_50);
        quiz3Answer3.setBackgroundResource(R.drawable.bgr_50);
        quiz3Answer4.setBackgroundResource(R.drawable.bgr_50);

        if (sentenceQuizIndex < topicWords.size()) {
            ArrayList<String> answers = new ArrayList<>();
            // The prompt is the phrase itself; the correct answer is its translation into
            // languageCode.
            quiz3QuestionText.setText(topicWords.get(sentenceQuizIndex).text);
            answers.add(EnglishSpeakingUtils.getTranslation(languageCode, topicWords.get(sentenceQuizIndex).translations));

            Collections.shuffle(wordPool);
            for (SpeakingPhrase sentence : wordPool) {
                if (answers.size() >= 4) break;
                // Distractors are filtered by phrase text, not by translation, and reuse the same
                // shared pool that the phrase quiz shuffles.
                if (!sentence.text.equalsIgnoreCase(topicWords.get(sentenceQuizIndex).text)) {
                    answers.add(EnglishSpeakingUtils.getTranslation(languageCode, sentence.translations));
                }
            }
            Collections.shuffle(answers);

            quiz3Answer1.setText(answers.get(0));
            quiz3Answer2.setText(answers.get(1));
            quiz3Answer3.setText(answers.get(2));
            quiz3Answer4.setText(answers.get(3));
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz3Answer1, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz3Answer2, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz3Answer3, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(quiz3Answer4, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    // ================================================================
    // Sentence building — show result after placing all tiles
    // ================================================================

    private void showResult(Boolean isCorrect) {
        // Called only when the source row is empty. The label shows CORRECT or WRONG with its
        // colour and animates in.
        infoText.setVisibility(View.VISIBLE);

        if (isCorrect) {
            infoText.setTextColor(Color.parseColor("#25E535"));
            infoText.setText("CORRECT");
            showInfoIn();

            // The pre-increment saves the index of the next sentence to load. With
            // lastSentenceIndex 4, solving index 2 saves 3 and enables Next; solving index 4 saves
            // 5, which shows Continue and makes onCreate skip this stage next time.
            EnglishSpeakingUtils.setSentenceBuildingIndex(this, ++sentenceIndex);
            if (sentenceIndex <= lastSentenceIndex) {
                setButtonActive(nextButton, true);
            } else {
                continueButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Wrong answers leave input unlocked, since selectSourceTile set it false, so tiles
            // can be tapped back or cleared.
            infoText.setTextColor(Color.parseColor("#FFB23D"));
            infoText.setText("WRONG");
            showInfoIn();
        }
    }

    // ================================================================
    // Continue to word quiz
    // ================================================================

    private void continueWordQuiz() {
        // Switches to the phrase quiz page; if wordIndex is already past the end, the page is
        // shown without loading a question.
        showWordQuizView();
        if (wordIndex < topicWords.size()) {
            loadWordQuestion();
        }
    }

    // ================================================================
    // Continue to sentence quiz
    // ================================================================

    private void continueSentenceQuiz() {
        // Same as continueWordQuiz but for the translation page and sentenceQuizIndex.
        showSentenceQuizView();
        if (sentenceQuizIndex < topicWords.size()) {
            loadSentenceQuestion();
        }
    }

    // ================================================================
    // Tile click handlers (sentence building)
    // ================================================================

    /** User clicks a target tile to put it back in the source pool. */
    private void returnTargetTile(TextView tv) {
        if (inputLocked) return;
        // Editing the row after a WRONG result removes the label.
        if (infoVisible) hideInfo();

        // The tapped tile is hidden first, so the rebuild loop below leaves it out.
        restoreSourceTile(tv.getText().toString().trim());
        tv.setVisibility(View.INVISIBLE);

        // Rebuild target row from visible tiles
        ArrayList<String> remaining = new ArrayList<>();
        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View child = targetLayout.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                remaining.add(((TextView) child).getText().toString().trim());
            }
        }
        // Rebuilding without animation drops the hidden tile, so child counts and getTargetText
        // only see placed words.
        targetLayout.removeAllViews();
        for (String word : remaining) {
            addTargetTile(word, targetLayout, false);
        }

        if (targetLayout.getChildCount() > 0) {
            emptyTargetText.setVisibility(View.INVISIBLE);
        } else {
            emptyTargetText.setVisibility(View.VISIBLE);
        }
    }

    /** Helper: restore one source tile that was previously hidden. */
    private void restoreSourceTile(String text) {
        // Both sides are trimmed because short words carry padding spaces, such as "  a  ". Only
        // the first hidden match is shown again, so repeated words come back one at a time.
        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            View child = sourceLayout.getChildAt(i);
            if (child instanceof TextView
                    && ((TextView) child).getText().toString().trim().equalsIgnoreCase(text.trim())
                    && child.getVisibility() == View.INVISIBLE) {
                child.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /** User clicks a source tile to place it into the target row. */
    private void selectSourceTile(TextView tv) {
        if (inputLocked) return;

        // The new target tile gets the flip animation, and the target text is read after it is
        // added, so it already includes this word.
        addTargetTile(tv.getText().toString().trim(), targetLayout, true);
        String targetText = getTargetText();

        String correctWords = "";
        for (String word : EnglishSpeakingUtils.splitWords(sentences.get(sentenceIndex).text)) {
            correctWords += word.trim();
        }

        // The source tile is hidden only after it is copied, so isAllTilesPlaced counts it as
        // used.
        tv.setVisibility(View.INVISIBLE);

        // The answer is judged only when no visible source tile remains; partial rows are never
        // checked.
        if (isAllTilesPlaced()) {
            Boolean result;
            if (targetText.equalsIgnoreCase(correctWords)) {
                inputLocked = true;
                // Locking input before showResult stops further taps on a solved sentence.
                highlightTiles();
                result = true;
            } else {
                inputLocked = false;
                resetTileBackgrounds();
                result = false;
            }
            showResult(result);
        }

        if (targetLayout.getChildCount() > 0) {
            emptyTargetText.setVisibility(View.INVISIBLE);
        } else {
            emptyTargetText.setVisibility(View.VISIBLE);
        }
    }

    // ================================================================
    // Dynamic Word Buttons Generation
    // ================================================================

    /** Creates a tile TextView with padding, styling, and a click listener (sentence building). */
    private void addSourceTile(String title, FlowLayout layout) {
        TextView button = new TextView(SpeakingQuizDetailsVC.this);
        String word = title.trim();

        // Add padding for single-letter and two-letter words
        if (word.length() == 1) {
            // For example "a" becomes "  a  " and "to" becomes " to ", which widens tiny tiles;
            // every reader trims the text before comparing.
            word = "  " + word + "  ";
        } else if (word.length() == 2) {
            word = " " + word + " ";
        }

        button.setText(word);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        button.setTextColor(Color.rgb(255, 255, 255));
        button.setIncludeFontPadding(false);
        // setPadding and setMargins take raw pixels, not dp, so tile spacing differs with screen
        // density.
        button.setPadding(22, 20, 22, 20);
        button.setBackgroundResource(R.drawable.button5);

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(10, 10, 0, 0);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a source tile moves its word into the target row.
                selectSourceTile((TextView) v);
            }
        });
        layout.addView(button);
    }

    /**
     * Creates a target tile TextView with click-to-remove behavior (sentence building).
     * If animate is true, plays a FlipInX animation on the tile.
     */
    private void addTargetTile(String title, FlowLayout layout, Boolean animate) {
        TextView button = new TextView(SpeakingQuizDetailsVC.this);
        String word = title.trim();

        // Same padding rule as source tiles, so a word keeps the same width in either row.
        if (word.length() == 1) {
            word = "  " + word + "  ";
        } else if (word.length() == 2) {
            word = " " + word + " ";
        }

        button.setText(word);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        button.setTextColor(Color.rgb(255, 255, 255));
        button.setIncludeFontPadding(false);
        button.setPadding(22, 20, 22, 20);
        button.setBackgroundResource(R.drawable.button5);

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(10, 10, 0, 0);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a target tile sends its word back to the source row.
                returnTargetTile((TextView) v);
            }
        });
        layout.addView(button);
        // returnTargetTile passes false so the rebuilt tiles don't flip again.
        if (animate) {
            YoYo.with(Techniques.FlipInX)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .playOn(button);
        }
    }

    // ================================================================
    // Word quiz — check answer
    // ================================================================

    private void checkWordAnswer(Button button) {
        // Compares the tapped text with the current phrase, ignoring case.
        if (button.getText().toString().equalsIgnoreCase(topicWords.get(wordIndex).text)) {
            button.setBackgroundResource(R.drawable.bgr_52);
            quiz2NextButton.setVisibility(View.VISIBLE);
            // Disabling all four buttons after a correct pick stops a second tap from advancing
            // wordIndex twice.
            quiz2Answer1.setEnabled(false);
            quiz2Answer2.setEnabled(false);
            quiz2Answer3.setEnabled(false);
            quiz2Answer4.setEnabled(false);
            // After the last phrase, wordIndex equals topicWords.size(), which advanceWordQuiz and
            // onCreate read as the stage being finished.
            EnglishSpeakingUtils.setSpeakingQuiz2Index(this, ++wordIndex);
        } else {
            // A wrong pick only marks that button; the others stay enabled for another try.
            button.setBackgroundResource(R.drawable.bgr_53);
        }
    }

    // ================================================================
    // Sentence quiz — check answer
    // ================================================================

    private void checkSentenceAnswer(Button button) {
        // The expected answer is recomputed from the current phrase's translations instead of
        // being stored when the question is built.
        if (button.getText().toString().equalsIgnoreCase(EnglishSpeakingUtils.getTranslation(languageCode, topicWords.get(sentenceQuizIndex).translations))) {
            button.setBackgroundResource(R.drawable.bgr_52);
            quiz3NextButton.setVisibility(View.VISIBLE);
            quiz3Answer1.setEnabled(false);
            quiz3Answer2.setEnabled(false);
            quiz3Answer3.setEnabled(false);
            quiz3Answer4.setEnabled(false);
            EnglishSpeakingUtils.setSpeakingQuiz3Index(this, ++sentenceQuizIndex);
            // Answering the last translation completes the topic here, before Next moves to the
            // congratulations page.
            if (sentenceQuizIndex > lastWordIndex) {
                resetProgress();
            }
        } else {
            button.setBackgroundResource(R.drawable.bgr_53);
        }
    }

    // ================================================================
    // Helper methods
    // ================================================================

    private void setButtonActive(Button button, boolean isActive) {
        // Keeps the enabled state and background drawable in step so a disabled button also looks
        // disabled.
        button.setEnabled(isActive);
        button.setBackgroundResource(isActive ? R.drawable.correctbutton : R.drawable.disablenavbutton);
    }

    private void resetProgress() {
        // Zeroes all three saved counters and stores topicOrder + 1. It runs at each completion
        // point: the end of the phrase quiz for English users, the last translation answer, or
        // onCreate finding everything done.
        EnglishSpeakingUtils.setSentenceBuildingIndex(this, 0);
        EnglishSpeakingUtils.setSpeakingQuiz2Index(this, 0);
        EnglishSpeakingUtils.setSpeakingQuiz3Index(this, 0);
        EnglishSpeakingUtils.setSentenceBuilding(this, this.topicOrder + 1);
    }

    private String getTargetText() {
        String text = "";
        // Joins the trimmed text of every TextView child, visible or not; returnTargetTile removes
        // hidden tiles, so in practice only placed words count.
        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View child = targetLayout.getChildAt(i);
            if (child instanceof TextView) {
                text += ((TextView) child).getText().toString().trim();
            }
        }
        return text;
    }

    private String getUserLanguage() {
        // Reads a stored value, so initNewsDb must have run first, as onCreate does. An empty
        // value falls back to "en".
        String languageId = EnglishSpeakingUtils.newsDb.getVar("SPEAKING_USER_LANGUAGE_ID");
        if (languageId.equalsIgnoreCase("")) return "en";
        return languageId;
    }

    private Boolean isAllTilesPlaced() {
        // Returns true when no visible TextView remains in the source row, which includes an empty
        // row.
        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            View c = sourceLayout.getChildAt(i);
            if (c instanceof TextView && c.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    // ================================================================
    // onCreate — Init, view references, listeners, decide initial view
    // ================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_speaking_quiz_details);
        getWindow().setStatusBarColor(Color.parseColor("#565758"));

        // The database must be ready before getUserLanguage reads from it on the next line.
        EnglishSpeakingUtils.initNewsDb(this);
        languageCode = getUserLanguage();
        findViewById(R.id.relBack).setOnClickListener(this);

        TextView txtTitle = (TextView) findViewById(R.id.txtNavTitle);
        txtTitle.setText("Sentences");

        // The launching intent must supply the topic_order and topic_id extras; both are read from
        // getExtras() with no null check.
        topicOrder = getIntent().getExtras().getInt("topic_order");
        topicId = getIntent().getExtras().getString("topic_id");

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        clearButton = (Button) findViewById(R.id.btn_clear);
        nextButton = (Button) findViewById(R.id.btn_next);
        continueButton = (Button) findViewById(R.id.btnContinueQuiz1);
        clearButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        infoText = (TextView) findViewById(R.id.text_info);
        targetLayout = (FlowLayout) findViewById(R.id.flowTarget);
        sourceLayout = (FlowLayout) findViewById(R.id.flowSource);
        emptyTargetText = (TextView) findViewById(R.id.textEmptyTarget);

        pronounceButton = (ImageButton) findViewById(R.id.btnPronounce);
        pronounceButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btnPronounce2)).setOnClickListener(this);
        loadingText = (TextView) findViewById(R.id.txtLoading);
        loadingText.setText("");
        ((TextView) findViewById(R.id.txtLoading2)).setText("");

        // Word quiz: view references + listeners
        quiz2Answer1 = (Button) findViewById(R.id.btnQuiz2Answer1);
        quiz2Answer2 = (Button) findViewById(R.id.btnQuiz2Answer2);
        quiz2Answer3 = (Button) findViewById(R.id.btnQuiz2Answer3);
        quiz2Answer4 = (Button) findViewById(R.id.btnQuiz2Answer4);
        quiz2NextButton = (Button) findViewById(R.id.btnQuiz2Next);
        quiz2Answer1.setOnClickListener(this);
        quiz2Answer2.setOnClickListener(this);
        quiz2Answer3.setOnClickListener(this);
        quiz2Answer4.setOnClickListener(this);
        quiz2NextButton.setOnClickListener(this);

        // Sentence quiz: view references + listeners
        quiz3Answer1 = (Button) findViewById(R.id.btnQuiz3Answer1);
        quiz3Answer2 = (Button) findViewById(R.id.btnQuiz3Answer2);
        quiz3Answer3 = (Button) findViewById(R.id.btnQuiz3Answer3);
        quiz3Answer4 = (Button) findViewById(R.id.btnQuiz3Answer4);
        quiz3NextButton = (Button) findViewById(R.id.btnQuiz3Next);
        quiz3Answer1.setOnClickListener(this);
        quiz3Answer2.setOnClickListener(this);
        quiz3Answer3.setOnClickListener(this);
        quiz3Answer4.setOnClickListener(this);
        quiz3NextButton.setOnClickListener(this);
        quiz3QuestionText = (TextView) findViewById(R.id.txtQuiz3Question);

        // Congratulations: listener
        findViewById(R.id.btnContinueCongrat).setOnClickListener(this);

        // Restore saved progress
        sentenceIndex = EnglishSpeakingUtils.getSentenceBuildingIndex(this);
        wordIndex = EnglishSpeakingUtils.getSpeakingQuiz2Index(this);
        sentenceQuizIndex = EnglishSpeakingUtils.getSpeakingQuiz3Index(this);

        loadSentences();
        loadWords();

        // Decide which view to show based on progress
        if (sentenceIndex > lastSentenceIndex) {
            infoText.setTextColor(Color.parseColor("#25E535"));
            setButtonActive(nextButton, false);
            setButtonActive(clearButton, false);
            pronounceButton.setEnabled(false);
            // The sentence page is left showing only Continue, in case the user returns to it.
            findViewById(R.id.relTarget).setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            pronounceButton.setVisibility(View.INVISIBLE);
            continueButton.setVisibility(View.VISIBLE);

            if (wordIndex > lastWordIndex) {
                if (sentenceQuizIndex > lastWordIndex
                        || languageCode.equalsIgnoreCase("en")) {
                    resetProgress();
                    viewFlipper.setDisplayedChild(3); // Congratulations
                } else {
                    continueSentenceQuiz();
                }
            } else {
                continueWordQuiz();
            }
        } else {
            showSentenceView();
            loadSentence();
        }

        // Banner ads load only when the stored hide-ads setting is 0.
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the ad view and any player still held when the activity goes away.
        if (adView != null) adView.destroy();
        if (mediaPlayer != null) mediaPlayer.release();
    }

    // ================================================================
    // onClick — Central event dispatcher
    // ================================================================

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.relBack) {
            finish();
        } else if (id == R.id.btn_clear) {
            // Clear is ignored once a sentence is solved. Otherwise it empties the target row and
            // redraws every source tile.
            if (!inputLocked) {
                // A result label can only be showing when every tile was placed, so it is hidden
                // only in that case.
                if (isAllTilesPlaced()) hideInfo();
                emptyTargetText.setVisibility(View.VISIBLE);
                targetLayout.removeAllViews();
                refillSourceTiles();
            }
        } else if (id == R.id.btn_next) {
            advanceSentence();
        } else if (id == R.id.btnContinueQuiz1 || id == R.id.btnContinueCongrat) {
            if (id == R.id.btnContinueQuiz1) {
                continueWordQuiz();
            } else {
                finish();
            }
        } else if (id == R.id.btnPronounce) {
            // The clip name uses the sentence's file number, so sentences split from one file line
            // share a clip; topicId t5 with number 3 gives t5.3.mp3.
            if (sentenceIndex < sentences.size()) {
                String audioFile = topicId + "." + sentences.get(sentenceIndex).number + ".mp3";
                playAudio(audioFile, pronounceButton, loadingText);
            }
        } else if (id == R.id.btnPronounce2) {
            if (wordIndex < topicWords.size()) {
                // Phrase clips are named by audioId; loadWords keeps only phrases that have one.
                String audioFile = topicId + "." + topicWords.get(wordIndex).audioId + ".mp3";
                ImageButton pronounceButton2 = (ImageButton) findViewById(R.id.btnPronounce2);
                TextView loadingText2 = (TextView) findViewById(R.id.txtLoading2);
                playAudio(audioFile, pronounceButton2, loadingText2);
            }
        } else if (id == R.id.btnQuiz2Answer1
                || id == R.id.btnQuiz2Answer2
                || id == R.id.btnQuiz2Answer3
                || id == R.id.btnQuiz2Answer4) {
            checkWordAnswer((Button) v);
        } else if (id == R.id.btnQuiz2Next) {
            advanceWordQuiz();
        } else if (id == R.id.btnQuiz3Answer1
                || id == R.id.btnQuiz3Answer2
                || id == R.id.btnQuiz3Answer3
                || id == R.id.btnQuiz3Answer4) {
            checkSentenceAnswer((Button) v);
        } else if (id == R.id.btnQuiz3Next) {
            // resetProgress already ran in checkSentenceAnswer, so the last Next only switches to
            // the congratulations page.
            if (sentenceQuizIndex < topicWords.size()) {
                loadSentenceQuestion();
            } else {
                viewFlipper.setDisplayedChild(3); // Congratulations
            }
        }
    }

    // ================================================================
    // loadSentences — Parse the topic file into sentences
    // ================================================================

    private void loadSentences() {
        // Reads data/speaking/<topicId>.txt from the app assets. Blank lines, lines without a bar
        // and lines starting with // are skipped.
        String fileName = "data/speaking/" + topicId + ".txt";
        String fileContents = EnglishSpeakingUtils.readAssetText(SpeakingQuizDetailsVC.this, fileName);
        String[] lines = fileContents.split("\n");
        sentences = new ArrayList<SpeakingSentence>();
        for (String line : lines) {
            if (line.trim().length() > 0 && line.contains("|") && !line.trim().startsWith("//")) {
                // Each line must hold an integer number, a bar, then the text; "3 | Good morning"
                // gives number 3 and text "Good morning". A number that doesn't parse throws out
                // of onCreate.
                String sentenceText = line.trim().split("\\|")[1].trim();
                int sentenceNumber = Integer.parseInt(line.trim().split("\\|")[0].trim());
                // Split multi-sentence lines into individual SpeakingSentence entries
                for (String individualSentence : EnglishSpeakingUtils.splitSentences(sentenceText)) {
                    // Each piece from splitSentences is kept only if it has at least two words, so
                    // one-word pieces never become tile puzzles.
                    if (EnglishSpeakingUtils.splitWords(individualSentence).size() >= 2) {
                        sentences.add(new SpeakingSentence(sentenceNumber, individualSentence, "", ""));
                    }
                }
            }
        }
        lastSentenceIndex = sentences.size() - 1;
    }

    private void loadWords() {
        // Reads the same topic file through the translation loader. Phrases with an empty audioId
        // are dropped, because the phrase quiz pronounce button needs a clip.
        topicWords = EnglishSpeakingUtils.loadTranslatedSentences(SpeakingQuizDetailsVC.this, "data/speaking/" + topicId + ".txt");
        topicWords.removeIf(phrase -> phrase.audioId.isEmpty());
        wordPool = new ArrayList<SpeakingPhrase>();
        wordPool.addAll(topicWords);
        lastWordIndex = topicWords.size() - 1;
    }

    // ================================================================
    // highlightTiles — Visual feedback for correct answer
    // ================================================================

    private void highlightTiles() {
        // On a correct answer every visible target tile switches to the button4 background.
        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View child = targetLayout.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                child.setBackgroundResource(R.drawable.button4);
            }
        }
    }

    // ================================================================
    // loadAd — banner ad setup
    // ================================================================

    private void loadAd() {
        try {
            // The banner goes into the adViewContainer layout, sized by
            // EnglishSpeakingUtils.getAdSize before the request is sent.
            LinearLayout ll = (LinearLayout) findViewById(R.id.adViewContainer);
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load hides the banner so it takes no layout space.
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

            });

            adView.setVisibility(View.VISIBLE);
            ll.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = EnglishSpeakingUtils.getAdSize(SpeakingQuizDetailsVC.this);
            // The ad size is set before loadAd because the ads library needs a size before a
            // request.
            adView.setAdSize(adSize);

            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }
}
