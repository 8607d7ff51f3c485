/*
 * Runs one reading quiz, chosen by the "quiz_id" extra, as five steps in a ViewFlipper:
 * vocabulary, fill-in-the-blanks, true/false, multiple choice and a star summary. Content comes
 * from per-quiz asset text files, and the quiz audio is streamed into an ExoPlayer. onCheckPressed
 * picks the next step from the displayed child and the check button's label ("Check" or
 * "Continue"). Each item's answered flag records a correct answer, so later passes and the summary
 * count only what is still wrong. Blanks are mutable character ranges into the lesson TextView's
 * text; replaceBlank keeps them in step and applyBlankSpans rebuilds the tap targets after every
 * change.
 */
package com.norvotia.englishspeaking.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norvotia.englishspeaking.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apmem.tools.layouts.FlowLayout;

import app.database.EnglishSpeakingUtils;

/**
 * Handles every click itself; onClick dispatches on the view id.
 */
public class ReadingTestDetailVC extends Activity implements View.OnClickListener {

    /**
     * Its displayed text is where blank contents live, so checkFillInBlanks reads answers from
     * here rather than from a separate model.
     */
    private TextView lessonView;
    /**
     * Holds the character ranges of all blanks using {xxx} notation
     */
    private List<TextRange> blankRanges;
    /**
     * Correct answer for each blank, keyed by blank order, so key i belongs to blankRanges.get(i).
     */
    private Map<Integer, String> blankAnswers;
    /**
     * Blank that the next answer button writes into; set by tapping a blank, and 0 until then.
     */
    private int blankIndex = 0;
    /**
     * Position of the true/false item on screen; advanceTrueFalseIndex may push it up to
     * trueFalseItems.size(), and callers test for that.
     */
    private int trueFalseIndex = 0;
    private int qaIndex = 0;
    /**
     * When true, answer buttons do nothing; set after a correct fill-in check and in review mode.
     */
    private boolean answerLocked = false;
    /**
     * Set once in onCreate; review mode shows the correct answers and disables input.
     */
    private boolean reviewMode;
    /**
     * Text of the chosen multiple-choice option; empty means nothing is chosen and Check is
     * ignored.
     */
    private String selectedAnswer = "";

    /**
     * Section reached through the check flow; the navigation dots for sections 2 to 4 only open
     * this one outside review mode.
     */
    private int currentSection = 0;
    private ViewFlipper viewFlipper;
    private FlowLayout answerButtons;
    private ListView vocabList;
    private RelativeLayout resultLayout;
    private RelativeLayout answersPanel;

    //NAVIGATION BUTTONS
    private Button navVocabButton, navFillInButton, navTrueFalseButton, navQAButton, navSummaryButton, checkButton;
    //RESULT LAYOUT
    private TextView resultText;
    //TRUE FALSE VIEWS
    private TextView tfQuestion;
    private RadioGroup tfGroup;
    private RadioButton tfTrueButton, tfFalseButton;
    //QnA VIEWS
    private TextView qaQuestion;
    private Button qaAnswer1, qaAnswer2, qaAnswer3, qaAnswer4;
    //stars
    private ImageView star1, star2, star3;
    private TextView congratTitle, summaryText;
    private Button retakeButton;

    //UTILITIES
    private ArrayList<VocabItem> vocabItems;
    private ArrayList<TrueFalseItem> trueFalseItems;
    private ArrayList<QAItem> qaItems;
    private int quizId;
    /**
     * Raw fill-in asset text with its {answer} markers; the blank data is parsed from it once in
     * onCreate.
     */
    private CharSequence fillInText = "";

    private AdView adView;

    //--MEDIA PLAYER--//
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar must be removed before setContentView; requesting it later throws.
        super.onCreate(savedInstanceState);

        // Hide the window title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the content view
        setContentView(R.layout.activity_reading_test_detail);

        // The extras must carry "quiz_id"; the asset file names and the audio URL are all built
        // from it.
        quizId = getIntent().getExtras().getInt("quiz_id");

        // The stored id is the highest completed quiz, written by showSummary. With a stored 5,
        // quizzes 1 to 5 open in review mode and quiz 6 opens normally.
        if (quizId < EnglishSpeakingUtils.getAesReadingId(this) + 1)
            reviewMode = true;

        findViewById(R.id.relBack).setOnClickListener(ReadingTestDetailVC.this);
        findViewById(R.id.imgBack).setOnClickListener(ReadingTestDetailVC.this);

        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getExtras().getString("title"));

        lessonView = findViewById(R.id.txtLessonContent);
        answerButtons = findViewById(R.id.relAnswerButtons);
        answersPanel = findViewById(R.id.relAnswers);
        vocabList = findViewById(R.id.lstVocab);
        viewFlipper = findViewById(R.id.viewFlipper);

        navVocabButton = findViewById(R.id.btnNavVocab);
        navVocabButton.setOnClickListener(this);
        navFillInButton = findViewById(R.id.btnNavFillinBlanks);
        navFillInButton.setOnClickListener(this);
        navTrueFalseButton = findViewById(R.id.btnNavTrueFalse);
        navTrueFalseButton.setOnClickListener(this);
        navQAButton = findViewById(R.id.btnNavQA);
        navQAButton.setOnClickListener(this);
        navSummaryButton = findViewById(R.id.btnNavSummary);
        navSummaryButton.setOnClickListener(this);
        checkButton = findViewById(R.id.btnCheck);
        checkButton.setOnClickListener(this);

        resultLayout = findViewById(R.id.relResult);
        resultText = findViewById(R.id.txtResult);
        // The banner stays hidden until showResult shows it; tapping it dismisses only an
        // INCORRECT banner.
        resultLayout.setVisibility(View.INVISIBLE);
        resultLayout.setOnClickListener(this);

        // Taps on the lesson text also go to dismissResult, so a wrong-answer banner clears while
        // the user fills blanks.
        lessonView.setOnClickListener(this);

        tfQuestion = findViewById(R.id.txtTFQuestion);
        tfGroup = findViewById(R.id.radTFGroup);
        tfTrueButton = findViewById(R.id.radTFTrue);
        tfFalseButton = findViewById(R.id.radTFFalse);

        qaQuestion = findViewById(R.id.txtQAQuestion);
        qaAnswer1 = findViewById(R.id.txtQAAnswer1);
        qaAnswer2 = findViewById(R.id.txtQAAnswer2);
        qaAnswer3 = findViewById(R.id.txtQAAnswer3);
        qaAnswer4 = findViewById(R.id.txtQAAnswer4);
        qaAnswer1.setOnClickListener(this);
        qaAnswer2.setOnClickListener(this);
        qaAnswer3.setOnClickListener(this);
        qaAnswer4.setOnClickListener(this);

        star1 = findViewById(R.id.imgStar1);
        star2 = findViewById(R.id.imgStar2);
        star3 = findViewById(R.id.imgStar3);
        congratTitle = findViewById(R.id.txtCongrat);
        summaryText = findViewById(R.id.txtSummaryInfo);
        retakeButton = findViewById(R.id.btnRetake);
        retakeButton.setOnClickListener(this);

        //region [MEDIA PLAYER]
        player = new SimpleExoPlayer.Builder(this).build();
        PlayerView playerView = findViewById(R.id.playerView);
        playerView.setPlayer(player);
        // A timeout of 0 keeps the controls on screen for good; with hide-on-touch off, they never
        // disappear.
        playerView.setControllerShowTimeoutMs(0);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerAutoShow(true);
        playerView.setShowNextButton(false);
        playerView.setShowShuffleButton(false);

        // Read here, before the player setup, because the blank parsing below needs it.
        fillInText = readFillInText();

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0");
        // Every HTTP request made for the audio carries this User-Agent header.
        httpDataSourceFactory.setDefaultRequestProperties(headers);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);
        String mediaUrl = "https://audio.example/reading_quizzes/" + quizId + ".mp3";
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(mediaUrl)).build();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
        // prepare only loads and buffers; playback starts from the on-screen controls.
        player.prepare();
        //endregion

        blankAnswers = parseBlankAnswers(fillInText);
        SpannableStringBuilder spannableBody = new SpannableStringBuilder(fillInText);
        // The ranges include the braces, so "{apple}" at offset 10 gives [10, 17), which is 7
        // characters for a 5-letter answer.
        blankRanges = findBlankRanges(spannableBody);
        lessonView.setText(spannableBody);
        lessonView.setMovementMethod(LinkMovementMethod.getInstance());
        // Each range becomes the same number of underscores, so offsets are unchanged and
        // blankRanges stays valid; this replaces the braced text set two lines above.
        lessonView.setText(maskBlanks(fillInText, blankRanges));
        // Spans are added after masking so they cover the underscores, not the braces.
        applyBlankSpans();

        // Answer buttons are built from blankAnswers, so this must follow parseBlankAnswers.
        populateAnswerButtons();
        loadVocabItems();
        loadTrueFalseItems();
        loadQAItems();
        showSection(0, true);

        // In review mode the indices are reset and answers locked, every blank gets its correct
        // answer, the first true/false and multiple-choice items are shown with answers marked,
        // and the summary is prepared in advance.
        if (reviewMode) {
            trueFalseIndex = 0;
            qaIndex = 0;
            answerLocked = true;
            checkButton.setText("Continue");
            fillBlanksWithAnswers();
            showTrueFalseQuestion();
            showQAQuestion();
            showSummary();
        }

        // Ads are set up only while the stored hide flag is 0.
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {
            setUpAd();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
            case R.id.imgBack:
                finish();
                break;
            case R.id.btnNavVocab:
                showSection(0, false);
                break;
            case R.id.btnNavFillinBlanks:
                showSection(1, false);
                break;
            case R.id.btnNavTrueFalse:
                // Outside review mode a dot opens only the current section. showSection(…, false)
                // never moves currentSection, so for example with current section 2, tapping the
                // multiple-choice dot does nothing.
                if (!reviewMode && currentSection != 2) break;
                showSection(2, false);
                break;
            case R.id.btnNavQA:
                if (!reviewMode && currentSection != 3) break;
                showSection(3, false);
                break;
            case R.id.btnNavSummary:
                if (!reviewMode && currentSection != 4) break;
                showSection(4, false);
                break;
            case R.id.relResult:
            case R.id.txtLessonContent:
                // A wrong-answer banner slides away; a correct one stays (see dismissResult).
                dismissResult();
                break;
            case R.id.btnCheck:
                onCheckPressed();
                break;
            case R.id.txtQAAnswer1:
            case R.id.txtQAAnswer2:
            case R.id.txtQAAnswer3:
            case R.id.txtQAAnswer4:
                // Choosing only records and highlights the option; Check then evaluates it.
                selectQAAnswer((Button) v);
                break;
            case R.id.btnRetake:
                retakeQuiz();
                break;
        }
    }

    /**
     * Builds one button per blank answer, so two blanks with the same answer produce two identical
     * buttons; removeAllViews lets it run again without duplicates.
     */
    private void populateAnswerButtons() {
        answerButtons.removeAllViews();

        List<Map.Entry<Integer, String>> entryList = new ArrayList<>(blankAnswers.entrySet());

        // Shuffled so the button order does not give away the blank order.
        Collections.shuffle(entryList);

        for (Map.Entry<Integer, String> entry : entryList) {
            String answer = entry.getValue();
            final Button answerButton = new Button(this);
            answerButton.setAllCaps(false);
            answerButton.setText(answer);
            answerButton.setBackgroundColor(Color.parseColor("#0080ff"));
            answerButton.setTextColor(Color.parseColor("#FFFFFF"));
            answerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            answerButton.setIncludeFontPadding(false);
            // The height is 35 dp converted to pixels, while the margins below are raw pixels.
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, EnglishSpeakingUtils.dpToPx(35, this));
            lp.setMargins(10, 10, 0, 0);
            answerButton.setLayoutParams(lp);
            answerButton.setGravity(Gravity.CENTER);
            // The click only fills a blank while answerLocked is false.
            answerButton.setOnClickListener(view -> onAnswerButtonClicked(answerButton, view));
            answerButtons.addView(answerButton);
        }
    }

    /**
     * Dispatches first on the displayed flipper child, then on the check button label. Each step
     * writes the label the next press expects.
     */
    private void onCheckPressed() {
        //region[VOCAB]
        if (viewFlipper.getDisplayedChild() == 0) {
            // Leaving the vocabulary step unlocks the blanks outside review mode, even after a
            // correct check; showSection(1) then sets the label back to "Check", so the blanks
            // must be checked again.
            if (reviewMode)
                answerLocked = true;
            else
                answerLocked = false;

            showSection(1, true);
        } else
            //endregion
            //region[FILL IN BLANKS]
            if (viewFlipper.getDisplayedChild() == 1) {
                // After a wrong check the label stays "Check" so the user can retry; only a fully
                // correct check switches it to "Continue".
                if (checkButton.getText().toString().equalsIgnoreCase("Check")) {
                    checkFillInBlanks();
                } else if (checkButton.getText().toString().equalsIgnoreCase("Continue")) {
                    // Scanning restarts at 0; advanceTrueFalseIndex then shows the first item not
                    // yet answered correctly.
                    trueFalseIndex = 0;
                    showSection(2, true);
                    advanceTrueFalseIndex();
                }
            } else
                //endregion
                //region[TRUE FALSE]
                if (viewFlipper.getDisplayedChild() == 2) {
                    if (checkButton.getText().toString().equalsIgnoreCase("Check")) {
                        checkTrueFalseAnswer();
                    } else if (checkButton.getText().toString().equalsIgnoreCase("Continue")) {
                        // With 3 items at index 0, Continue moves to 1, and the advance shows the
                        // first unanswered item at 1 or later and returns. If none is left, the
                        // index becomes 3 and control falls through to the multiple-choice test.
                        if (trueFalseIndex < trueFalseItems.size() - 1) {
                            trueFalseIndex += 1;
                            advanceTrueFalseIndex();
                            if (trueFalseIndex < trueFalseItems.size()) {
                                return;
                            }
                            // Multiple choice opens only if some of its items are still
                            // unanswered; otherwise control drops to the summary.
                            if (countUnansweredQA() > 0) {
                                qaIndex = 0;
                                showSection(3, true);
                                advanceQAIndex();
                                return;
                            }
                        } else {
                            // From the last true/false item, multiple choice opens whatever its
                            // count. With every item answered, advanceQAIndex shows nothing new.
                            qaIndex = 0;
                            showSection(3, true);
                            advanceQAIndex();
                            return;
                        }
                        showSection(4, true);
                        showSummary();
                    } else return;
                } else
                    //endregion
                    //region[QnA]
                    if (viewFlipper.getDisplayedChild() == 3) {
                        if (checkButton.getText().toString().equalsIgnoreCase("Check")) {
                            // With no option chosen, checkQAAnswer does nothing and the label
                            // stays "Check".
                            checkQAAnswer();
                            return;
                        } else if (checkButton.getText().toString().equalsIgnoreCase("Continue")) {
                            // On the last item, or when no later item is unanswered, control falls
                            // through to the summary.
                            if (qaIndex < qaItems.size() - 1) {
                                qaIndex += 1;
                                advanceQAIndex();

                                if (qaIndex < qaItems.size()) {
                                    return;
                                }
                            }
                        } else return;
                        //endregion
                        //region[SUMMARY]
                        showSection(4, true);
                        showSummary();
                    } else if (viewFlipper.getDisplayedChild() == 4) {
                        // Continue on the summary closes the screen.
                        finish();
                    }
        //endregion
    }

    /**
     * Reads each blank's current text from the TextView. Underscores are removed before comparing,
     * so replaceBlank's padding is ignored: " pear _" becomes "pear". A blank never filled reduces
     * to "" and fails. One mismatch makes the whole check incorrect.
     */
    private void checkFillInBlanks() {
        boolean correct = true;
        CharSequence text = lessonView.getText();

        for (int i = 0; i < blankRanges.size(); i++) {
            TextRange range = blankRanges.get(i);
            int blankStart = range.start();
            int blankEnd = range.end();

            // Pairs by index with the range, which holds because both were built in the same match
            // order.
            String correctAnswer = blankAnswers.get(i).trim().toLowerCase();
            CharSequence answer = text.subSequence(blankStart, blankEnd);
            String formattedAnswer = answer.toString().replace("_", "").trim().toLowerCase();

            if (!correctAnswer.equalsIgnoreCase(formattedAnswer)) {
                correct = false;
            }
        }
        showResult(correct);
        if (correct) {
            answerLocked = true;
            checkButton.setText("Continue");
        }
    }

    /**
     * answered is set only for a correct choice; a wrong one still moves to "Continue" and leaves
     * the item for a retake.
     */
    private void checkQAAnswer() {
        if (!selectedAnswer.equalsIgnoreCase("")) {
            if (qaItems.get(qaIndex).correctAnswer.equalsIgnoreCase(selectedAnswer)) {
                qaItems.get(qaIndex).answered = true;
                showResult(true);
            } else {
                showResult(false);
            }
            checkButton.setText("Continue");
            // The options stay disabled until showQAQuestion shows the next item, so the choice
            // can't change after checking.
            setQAAnswersEnabled(false);
            // Cleared so a later Check with no new choice is ignored.
            selectedAnswer = "";
        }
    }

    private void checkTrueFalseAnswer() {
        // -1 means no radio button is checked; Check then does nothing.
        if (tfGroup.getCheckedRadioButtonId() != -1) {
            RadioButton radioButton = findViewById(tfGroup.getCheckedRadioButtonId());

            // The checked button's label is compared with the stored answer ignoring case, so the
            // answer file's text must match the radio labels.
            if (radioButton.getText().toString().equalsIgnoreCase(trueFalseItems.get(trueFalseIndex).answer)) {
                trueFalseItems.get(trueFalseIndex).answered = true;
                showResult(true);
            } else {
                showResult(false);
            }
            checkButton.setText("Continue");
            tfTrueButton.setEnabled(false);
            tfFalseButton.setEnabled(false);
        }
    }

    /**
     * Counts items not yet answered correctly; this drives both the routing in onCheckPressed and
     * the summary score.
     */
    private int countUnansweredQA() {
        int count = 0;

        for (QAItem item : qaItems) {
            if (!item.answered) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * Same rule as countUnansweredQA, applied to true/false items.
     */
    private int countUnansweredTrueFalse() {
        int count = 0;

        for (TrueFalseItem item : trueFalseItems) {
            if (!item.answered) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * Resets all stars to grey, then after 800 ms starts a chain in which each star turns gold as
     * its 600 ms animation starts and starts the next star when it ends. A count of 0 leaves all
     * three grey.
     */
    private void animateStars(int numberOfStars) {
        star1.setImageResource(R.drawable.star_grey);
        star2.setImageResource(R.drawable.star_grey);
        star3.setImageResource(R.drawable.star_grey);

        Handler handler;

        if (numberOfStars == 1) {
            handler = new Handler();
            handler.postDelayed(this::animateStar1, 800);
        } else if (numberOfStars == 2) {
            handler = new Handler();
            handler.postDelayed(ReadingTestDetailVC.this::animateStars1And2, 800);
        } else if (numberOfStars == 3) {
            handler = new Handler();
            handler.postDelayed(ReadingTestDetailVC.this::animateAllStars, 800);
        }
    }

    private void setQAAnswersEnabled(boolean value) {
        qaAnswer1.setEnabled(value);
        qaAnswer2.setEnabled(value);
        qaAnswer3.setEnabled(value);
        qaAnswer4.setEnabled(value);
    }

    /**
     * The non-greedy group makes "{a} and {b}" yield two answers, "a" and "b", instead of one.
     * Answers are trimmed and numbered from 0; text with no braces gives an empty map.
     */
    private Map<Integer, String> parseBlankAnswers(CharSequence spannableBody) {
        int index = 0;
        Map<Integer, String> result = new HashMap<>();
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(spannableBody);

        while (matcher.find()) {
            String matched = matcher.group(1).trim();
            result.put(index, matched);
            index += 1;
        }

        return result;
    }

    /**
     * Uses the same pattern as parseBlankAnswers, so range i matches answer i. start is the '{'
     * and end is just past the '}', end exclusive.
     */
    private List<TextRange> findBlankRanges(CharSequence spannableBody) {
        List<TextRange> result = new ArrayList<>();
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(spannableBody);

        while (matcher.find()) {
            result.add(new TextRange(matcher.start(), matcher.end()));
        }

        return result;
    }

    private void dismissResult() {
        // The check depends on the exact text set by showResult; a correct banner stays until a
        // question view or the summary hides it.
        if (resultText.getText().toString().equals("INCORRECT")) {
            YoYo.with(Techniques.SlideOutRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(400)
                    .repeat(0)
                    .onEnd(ReadingTestDetailVC.this::hideResult)
                    .playOn(resultLayout);
        }
    }

    /**
     * Writes into the last tapped blank. Before any blank is tapped blankIndex is 0, so the first
     * blank is filled.
     */
    private void onAnswerButtonClicked(Button btn, View view) {
        if (!answerLocked) {
            dismissResult();

            String buttonText = btn.getText().toString();
            replaceBlank(buttonText, blankRanges.get(blankIndex).start(), blankRanges.get(blankIndex).end());
        }
    }

    private void lightStar3(Animator animator) {
        this.star3.setImageResource(R.drawable.star_gold);
    }

    /**
     * Last step of the three-star chain; star 3 turns gold as its bounce begins.
     */
    private void animateStar3(Animator animator) {
        YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .onStart(ReadingTestDetailVC.this::lightStar3)
                .delay(0)
                .duration(600L)
                .repeat(0)
                .playOn(this.star3);
    }

    /**
     * Middle step of the three-star chain: star 2 lights on start and hands off to star 3 on end.
     */
    private void animateStar2And3(Animator animator) {
        YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .onStart(ReadingTestDetailVC.this::lightStar2B)
                .onEnd(ReadingTestDetailVC.this::animateStar3)
                .delay(0)
                .duration(600L)
                .repeat(0).playOn(this.star2);
    }

    /**
     * Entry point for three stars, posted by animateStars; the chain 1 → 2 → 3 takes about 1.8 s
     * after the 800 ms delay.
     */
    private void animateAllStars() {
        YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .onStart(this::lightStar1C)
                .onEnd(this::animateStar2And3)
                .delay(0)
                .duration(600L)
                .repeat(0).playOn(this.star1);
    }

    private void lightStar1(Animator animator) {
        this.star1.setImageResource(R.drawable.star_gold);
    }

    /**
     * One-star case: only star 1 bounces and lights.
     */
    private void animateStar1() {
        YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .onStart(ReadingTestDetailVC.this::lightStar1)
                .delay(0)
                .duration(600L)
                .repeat(0).playOn(this.star1);
    }

    private void lightStar1B(Animator animator) {
        this.star1.setImageResource(R.drawable.star_gold);
    }

    private void lightStar2(Animator animator) {
        this.star2.setImageResource(R.drawable.star_gold);
    }

    /**
     * End of the two-star chain; star 2 lights as it starts.
     */
    private void animateStar2(Animator animator) {
        YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .onStart(ReadingTestDetailVC.this::lightStar2)
                .delay(0)
                .duration(600L)
                .repeat(0).playOn(this.star2);
    }

    /**
     * Entry point for two stars: star 1 lights, then animateStar2 runs when its bounce ends.
     */
    private void animateStars1And2() {
        YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .onStart(ReadingTestDetailVC.this::lightStar1B)
                .onEnd(ReadingTestDetailVC.this::animateStar2)
                .delay(0)
                .duration(600L)
                .repeat(0).playOn(this.star1);
    }

    private void lightStar1C(Animator animator) {
        this.star1.setImageResource(R.drawable.star_gold);
    }

    private void lightStar2B(Animator animator) {
        this.star2.setImageResource(R.drawable.star_gold);
    }

    /**
     * The slide-out's end callback. It sets INVISIBLE so the banner stays hidden until showResult
     * shows it again.
     */
    private void hideResult(Animator animator) {
        resultLayout.setVisibility(View.INVISIBLE);
    }

    private void setUpAd() {
        try {
            LinearLayout adContainer = findViewById(R.id.adViewContainer);
            // The ad view is created in code and added to the container below, so the layout needs
            // only the empty container.
            adView = new AdView(this);

            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // GONE collapses the ad space when no ad loads.
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            adView.setVisibility(View.VISIBLE);
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each line holds "question|correct|choice|choice|choice"; blank lines and lines starting with
     * "//" are skipped. The check runs on the untrimmed line, so an indented "//" line is parsed.
     * A line with fewer than five fields throws ArrayIndexOutOfBoundsException, and extra fields
     * are ignored.
     */
    private void loadQAItems() {
        ArrayList<String> choices;
        String[] items;
        String text = EnglishSpeakingUtils.readAssetText(this, "data/reading_quizzes/" + quizId + ".qa.txt");
        String[] lines = text.split("\n");
        qaItems = new ArrayList<>();

        for (String line : lines) {
            if (line.trim().length() > 0 && !line.startsWith("//")) {
                choices = new ArrayList<>();
                items = line.trim().split("\\|");
                choices.add(items[1].trim());
                choices.add(items[2].trim());
                choices.add(items[3].trim());
                choices.add(items[4].trim());
                // QAItem takes the first choice as the correct one before shuffling, so the file
                // must list the correct answer first.
                qaItems.add(new QAItem(items[0].trim(), choices));
            }
        }
    }

    /**
     * Each line holds "question|answer"; the answer is compared with the radio button label and,
     * in review mode, with "true".
     */
    private void loadTrueFalseItems() {
        String text = EnglishSpeakingUtils.readAssetText(this, "data/reading_quizzes/" + quizId + ".truefalse.txt");
        String[] lines = text.split("\n");
        trueFalseItems = new ArrayList<>();

        for (String line : lines) {
            if (line.trim().length() > 0 && !line.startsWith("//")) {
                String[] items = line.trim().split("\\|");
                trueFalseItems.add(new TrueFalseItem(items[0].trim(), items[1].trim()));
            }
        }
    }

    /**
     * Each line holds "word|part of speech|definition"; the same skip rules apply, and fewer than
     * three fields throws.
     */
    private void loadVocabItems() {
        String text = EnglishSpeakingUtils.readAssetText(this, "data/reading_quizzes/" + quizId + ".vocab.txt");
        String[] lines = text.split("\n");

        vocabItems = new ArrayList<VocabItem>();

        for (String line : lines) {
            if (line.trim().length() > 0 && !line.startsWith("//")) {
                VocabItem item = new VocabItem(line.split("\\|")[0].trim(), line.split("\\|")[1].trim(), line.split("\\|")[2].trim());
                vocabItems.add(item);
            }
        }

        // The adapter keeps the same list, so rows follow vocabItems in file order.
        VocabAdapter adapter = new VocabAdapter(this, R.layout.row_quiz_vocab, vocabItems);
        vocabList.setAdapter(adapter);
    }

    /**
     * Moves forward from qaIndex to the first item not answered correctly and shows it. If none is
     * left, qaIndex ends at size, which callers test. It never wraps, so earlier unanswered items
     * are reached only after the index is reset to 0.
     */
    private void advanceQAIndex() {
        while (qaIndex < qaItems.size()) {
            if (!qaItems.get(qaIndex).answered) {
                showQAQuestion();
                return;
            }

            qaIndex += 1;
        }
    }

    /**
     * Same forward-only scan as advanceQAIndex, for the true/false items.
     */
    private void advanceTrueFalseIndex() {
        while (trueFalseIndex < trueFalseItems.size()) {
            if (!trueFalseItems.get(trueFalseIndex).answered) {
                showTrueFalseQuestion();
                return;
            }

            trueFalseIndex += 1;
        }
    }

    private String readFillInText() {
        return EnglishSpeakingUtils.readAssetText(this, "data/reading_quizzes/" + quizId + ".fillinblanks.txt");
    }

    /**
     * repeat("_", 3) gives "___"; a count of 0 or less gives "".
     */
    private String repeat(String text, int repetitions) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < repetitions; i++) {
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Writes an answer into the blank at [blankStart, blankEnd) of the displayed text. A shorter
     * answer is padded to the blank's width, so the ranges of the later blanks keep their offsets;
     * a longer one widens the blank and the ranges are shifted to match.
     * Example: blank width 8 and answer "apple" (5) give space 3 and half 1, so the result is "
     * apple _" (8 chars).
     */
    private void replaceBlank(String answer, int blankStart, int blankEnd) {
        CharSequence text = lessonView.getText();
        // The blank's current width comes from its range; it changes when a longer answer has
        // widened it.
        int length = text.subSequence(blankStart, blankEnd).toString().length();

        if (length > answer.length()) {
            int space = length - answer.length();
            int halfSpace = space / 2;
            // "%0s" is not a valid format, so an empty padding is used directly
            String spaceBit = halfSpace > 0 ? String.format("%" + halfSpace + "s", "") : "";
            String trailingBit = spaceBit;

            // An odd gap puts its extra character at the end as an underscore, so the width is
            // kept: with a gap of 1, halfSpace is 0 and "cat" becomes "cat_". A blank's width is
            // always at least two more than its own trimmed answer, so a correct answer takes this
            // padding branch.
            if (space % 2 == 1) {
                trailingBit = spaceBit + "_";
            }

            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append(spaceBit);
            str.append(answer);
            str.append(trailingBit);

            SpannableStringBuilder spannableBody = new SpannableStringBuilder(text);
            spannableBody.replace(blankStart, blankEnd, str);
            lessonView.setText(spannableBody);
        } else {
            SpannableStringBuilder spannableBody = new SpannableStringBuilder(text);
            spannableBody.replace(blankStart, blankEnd, answer);
            lessonView.setText(spannableBody);
            // A longer answer widens its blank, so this range and the later ones move with it.
            int grow = answer.length() - length;
            for (TextRange range : blankRanges) {
                if (range.start > blankStart) range.start += grow;
                if (range.end >= blankEnd) range.end += grow;
            }
        }

        // Each span holds the range values it was built with, so spans must be rebuilt after any
        // write or shift.
        applyBlankSpans();
    }

    /**
     * Each range keeps its length, so the offsets in blankRanges stay valid on the masked text.
     */
    private CharSequence maskBlanks(CharSequence text, List<TextRange> blankRanges) {
        SpannableStringBuilder spannableBody = new SpannableStringBuilder(text);

        for (int i = 0; i < blankRanges.size(); i++) {
            TextRange range = blankRanges.get(i);
            int blankStart = range.start();
            int blankEnd = range.end();
            spannableBody.replace(blankStart, blankEnd, repeat("_", blankEnd - blankStart));
        }
        return spannableBody;
    }

    /**
     * Sets all four options back to the plain colour before a new highlight.
     */
    private void resetAnswerButtonColors() {
        qaAnswer1.setBackgroundColor(Color.parseColor("#55A2DD"));
        qaAnswer2.setBackgroundColor(Color.parseColor("#55A2DD"));
        qaAnswer3.setBackgroundColor(Color.parseColor("#55A2DD"));
        qaAnswer4.setBackgroundColor(Color.parseColor("#55A2DD"));
    }

    /**
     * Resets both indices so the scans restart at 0, then opens true/false first and multiple
     * choice second. Items answered correctly are skipped; if nothing is unanswered, the screen
     * stays where it is.
     */
    private void retakeQuiz() {
        trueFalseIndex = 0;
        qaIndex = 0;

        if (countUnansweredTrueFalse() > 0) {
            showSection(2, true);
            advanceTrueFalseIndex();
        } else if (countUnansweredQA() > 0) {
            showSection(3, true);
            advanceQAIndex();
        }
    }

    /**
     * Calls replaceBlank for each blank in order and reads each range just before its use, so any
     * shift made by an earlier replacement is already applied.
     */
    private void fillBlanksWithAnswers() {
        String answer;

        for (int i = 0; i < blankRanges.size(); i++) {
            TextRange range = blankRanges.get(i);
            int blankStart = range.start();
            int blankEnd = range.end();
            answer = blankAnswers.get(i);
            replaceBlank(answer, blankStart, blankEnd);
        }
    }

    /**
     * currentSection changes only when makeCurrent is true, so navigation clicks never unlock later
     * sections. The check button label is set here only for sections 0 and 1; sections 2 and 3 set
     * it when a question is shown.
     */
    private void showSection(int index, boolean makeCurrent) {
        if (makeCurrent) {
            currentSection = index;
        }

        if (index == 0) {
            // Each branch shows one flipper child and highlights only its own dot.
            viewFlipper.setDisplayedChild(0);
            navVocabButton.setBackgroundResource(R.drawable.circle_bgr_selected);
            navFillInButton.setBackgroundResource(R.drawable.circle_bgr);
            navTrueFalseButton.setBackgroundResource(R.drawable.circle_bgr);
            navQAButton.setBackgroundResource(R.drawable.circle_bgr);
            navSummaryButton.setBackgroundResource(R.drawable.circle_bgr);
            checkButton.setText("Continue");
        } else if (index == 1) {
            viewFlipper.setDisplayedChild(1);
            navVocabButton.setBackgroundResource(R.drawable.circle_bgr);
            navFillInButton.setBackgroundResource(R.drawable.circle_bgr_selected);
            navTrueFalseButton.setBackgroundResource(R.drawable.circle_bgr);
            navQAButton.setBackgroundResource(R.drawable.circle_bgr);
            navSummaryButton.setBackgroundResource(R.drawable.circle_bgr);
            // In review mode the fill-in step can only be passed, never checked.
            checkButton.setText(!reviewMode ? "Check" : "Continue");
        } else if (index == 2) {
            viewFlipper.setDisplayedChild(2);
            navVocabButton.setBackgroundResource(R.drawable.circle_bgr);
            navFillInButton.setBackgroundResource(R.drawable.circle_bgr);
            navTrueFalseButton.setBackgroundResource(R.drawable.circle_bgr_selected);
            navQAButton.setBackgroundResource(R.drawable.circle_bgr);
            navSummaryButton.setBackgroundResource(R.drawable.circle_bgr);
        } else if (index == 3) {
            viewFlipper.setDisplayedChild(3);
            navVocabButton.setBackgroundResource(R.drawable.circle_bgr);
            navFillInButton.setBackgroundResource(R.drawable.circle_bgr);
            navTrueFalseButton.setBackgroundResource(R.drawable.circle_bgr);
            navQAButton.setBackgroundResource(R.drawable.circle_bgr_selected);
            navSummaryButton.setBackgroundResource(R.drawable.circle_bgr);
        } else if (index == 4) {
            viewFlipper.setDisplayedChild(4);
            navVocabButton.setBackgroundResource(R.drawable.circle_bgr);
            navFillInButton.setBackgroundResource(R.drawable.circle_bgr);
            navTrueFalseButton.setBackgroundResource(R.drawable.circle_bgr);
            navQAButton.setBackgroundResource(R.drawable.circle_bgr);
            navSummaryButton.setBackgroundResource(R.drawable.circle_bgr_selected);
        }
    }

    private void selectQAAnswer(Button btn) {
        // Choosing only records the text and highlights it green; scoring happens in
        // checkQAAnswer.
        selectedAnswer = btn.getText().toString();
        resetAnswerButtonColors();
        btn.setBackgroundColor(Color.parseColor("#07DDB3"));
    }

    /**
     * Rebuilds the tap targets on a copy of the current text. Each span holds its index and the
     * range as it was at build time, so this must run again whenever the text or the ranges
     * change.
     */
    private void applyBlankSpans() {
        SpannableStringBuilder spannableBody = new SpannableStringBuilder(lessonView.getText());

        for (int i = 0; i < blankRanges.size(); i++) {
            TextRange range = blankRanges.get(i);
            int blankStart = range.start();
            int blankEnd = range.end();
            final int index = i;

            // Blank text is drawn in its own colour and acts as a link, so it can be tapped.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    onBlankClicked(index, blankStart, blankEnd);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#3241F7"));
                }
            };

            // With exclusive flags, text inserted right at either edge of a blank does not join
            // its span.
            spannableBody.setSpan(clickableSpan, blankStart, blankEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the ClickableSpan taps never reach onClick.
        lessonView.setMovementMethod(LinkMovementMethod.getInstance());
        lessonView.setText(spannableBody);
    }

    /**
     * Shows the answer buttons and remembers which blank they will fill.
     */
    private void onBlankClicked(int index, int blankStart, int blankEnd) {
        answersPanel.setVisibility(View.VISIBLE);
        blankIndex = index;
    }

    private void showQAQuestion() {
        // The bounds check makes a call after an advance has run past the end do nothing.
        if (qaIndex >= 0 && qaIndex < qaItems.size()) {
            resetAnswerButtonColors();
            qaQuestion.setText(qaItems.get(qaIndex).question);
            qaAnswer1.setText(qaItems.get(qaIndex).choices.get(0));
            qaAnswer2.setText(qaItems.get(qaIndex).choices.get(1));
            qaAnswer3.setText(qaItems.get(qaIndex).choices.get(2));
            qaAnswer4.setText(qaItems.get(qaIndex).choices.get(3));

            if (reviewMode) {
                checkButton.setText("Continue");
                // In review mode the first option whose text matches the correct answer is marked
                // green; since the correct text is one of the choices, one option always matches.
                if (qaAnswer1.getText().toString().equalsIgnoreCase(qaItems.get(qaIndex).correctAnswer)) {
                    qaAnswer1.setBackgroundColor(Color.parseColor("#0DD63A"));
                } else if (qaAnswer2.getText().toString().equalsIgnoreCase(qaItems.get(qaIndex).correctAnswer)) {
                    qaAnswer2.setBackgroundColor(Color.parseColor("#0DD63A"));
                } else if (qaAnswer3.getText().toString().equalsIgnoreCase(qaItems.get(qaIndex).correctAnswer)) {
                    qaAnswer3.setBackgroundColor(Color.parseColor("#0DD63A"));
                } else if (qaAnswer4.getText().toString().equalsIgnoreCase(qaItems.get(qaIndex).correctAnswer)) {
                    qaAnswer4.setBackgroundColor(Color.parseColor("#0DD63A"));
                }
            } else
                checkButton.setText("Check");

            // The options are only clickable outside review mode.
            setQAAnswersEnabled(!reviewMode);
            resultLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The text set here is what dismissResult checks, so changing "INCORRECT" would stop wrong
     * banners from sliding out.
     */
    private void showResult(boolean correct) {
        if (correct) {
            resultLayout.setBackgroundColor(Color.parseColor("#13CE35"));
            resultText.setText("CORRECT");
        } else {
            resultLayout.setBackgroundColor(Color.parseColor("#F7820C"));
            resultText.setText("INCORRECT");
        }

        resultLayout.setVisibility(View.VISIBLE);

        YoYo.with(Techniques.BounceInRight)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(resultLayout);
    }

    /**
     * The lesson counts as complete only if each section has fewer than 3 unanswered items. Stars
     * come from the total: 0 gives 3 stars, 1 or 2 give 2 stars, 3 or more give 1. For example, 2
     * true/false plus 2 multiple-choice left gives 1 star, while 3 true/false left gives 0 stars
     * and no saved progress.
     */
    private void showSummary() {
        int incompletedTrueFalse = countUnansweredTrueFalse();
        int incompletedQA = countUnansweredQA();
        int incompleted = incompletedTrueFalse + incompletedQA;
        boolean completed = true;
        int numberOfStars = 0;

        if (incompletedTrueFalse >= 3) {
            completed = false;
        }
        if (incompletedQA >= 3) {
            completed = false;
        }

        if (!completed) {
            congratTitle.setText("KEEP IT UP!");
            summaryText.setText("Please retake the test to complete this lesson!");
            retakeButton.setVisibility(View.VISIBLE);
        } else {
            if (incompleted == 0) {
                numberOfStars = 3;
                retakeButton.setVisibility(View.INVISIBLE);
                congratTitle.setText("CONGRATULATIONS!");
                summaryText.setText("You have done an excellent job of learning!");
            } else if (incompleted >= 1 && incompleted <= 2) {
                numberOfStars = 2;
                retakeButton.setVisibility(View.VISIBLE);
                congratTitle.setText("CONGRATULATIONS!");
                summaryText.setText("Repeat the quizzes to understand the lesson better!");
            } else if (incompleted >= 3) {
                numberOfStars = 1;
                retakeButton.setVisibility(View.VISIBLE);
                congratTitle.setText("KEEP IT UP!");
                summaryText.setText("Repeat the quizzes to understand the lesson better!");
            }

            // Progress only grows; a completed quiz with a higher id becomes the value onCreate
            // reads to choose review mode.
            int lastQuiz = EnglishSpeakingUtils.getAesReadingId(this);
            if (lastQuiz < quizId) {
                EnglishSpeakingUtils.setAesReadingId(this, quizId);
            }
        }
        animateStars(numberOfStars);
        checkButton.setText("Continue");
        resultLayout.setVisibility(View.INVISIBLE);

        // Review mode replaces the score texts with a fixed message and hides the stars and the
        // retake button.
        if (reviewMode) {
            findViewById(R.id.relStars).setVisibility(View.INVISIBLE);
            congratTitle.setText("KEEP IT UP!");
            summaryText.setText("You have completed this lesson. Let's keep trying to do the next lessons!");
            retakeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showTrueFalseQuestion() {
        if (trueFalseIndex >= 0 && trueFalseIndex < trueFalseItems.size()) {
            tfQuestion.setText(trueFalseItems.get(trueFalseIndex).question);
            // The check is cleared first so the last item's choice does not carry over.
            tfGroup.clearCheck();

            if (reviewMode) {
                tfTrueButton.setEnabled(false);
                tfFalseButton.setEnabled(false);

                // Any stored answer other than "true", in any case, selects the False button.
                if (trueFalseItems.get(trueFalseIndex).answer.equalsIgnoreCase("true")) {
                    tfGroup.check(tfTrueButton.getId());
                } else {
                    tfGroup.check(tfFalseButton.getId());
                }
            } else {
                tfTrueButton.setEnabled(true);
                tfFalseButton.setEnabled(true);
            }

            checkButton.setText(reviewMode ? "Continue" : "Check");
            resultLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // stop comes before release; clearing the field means a player is never released twice,
        // and any exception during teardown is ignored.
        super.onDestroy();

        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Caches a row's two text views so recycled rows skip findViewById.
     */
    private class VocabViewHolder {
        public TextView title, subtitle;
    }

    private class VocabItem {
        public String word;
        public String partOfSpeech;
        public String definition;

        public VocabItem(String word, String partOfSpeech, String definition) {
            this.word = word;
            this.partOfSpeech = partOfSpeech;
            this.definition = definition;
        }
    }

    private class VocabAdapter extends ArrayAdapter<VocabItem> {
        private ArrayList<VocabItem> items;

        public VocabAdapter(Context context, int textViewResourceId, ArrayList<VocabItem> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            VocabViewHolder holder = null;

            // A row is inflated only when none is recycled; the holder travels with the view as
            // its tag.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_quiz_vocab, null);
                holder = new VocabViewHolder();
                holder.title = view.findViewById(R.id.txtTitle);
                holder.subtitle = view.findViewById(R.id.txtSubtitle);
                view.setTag(holder);
            } else {
                holder = (VocabViewHolder) view.getTag();
            }

            VocabItem item = items.get(position);

            if (item != null) {
                // The title shows the word with its part of speech in brackets, as in "run
                // (verb)".
                holder.title.setText(item.word + " (" + item.partOfSpeech + ")");
                holder.subtitle.setText(item.definition);
            }

            return view;
        }
    }

    private class TrueFalseItem {
        public String question;
        public String answer;
        /**
         * True only after a correct check; wrong answers leave it false so retakes and the summary
         * count the item again.
         */
        public boolean answered;

        public TrueFalseItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
            this.answered = false;
        }
    }

    private class QAItem {
        public String question;
        public ArrayList<String> choices;
        public String correctAnswer;
        public boolean answered;

        public QAItem(String question, ArrayList<String> choices) {
            this.question = question;
            this.choices = choices;
            // The correct answer is read before shuffling, so it stays right whatever order the
            // options take.
            this.correctAnswer = choices.get(0);
            // Shuffles the list passed in, in place, so options appear in a new order each time
            // the screen loads.
            Collections.shuffle(this.choices);
            this.answered = false;
        }
    }

    /**
     * Just a simple inner class to hold together from/to values of a range
     */
    private class TextRange {
        /**
         * start is inclusive and end exclusive, as from Matcher; replaceBlank changes both fields
         * directly when a blank grows.
         */
        private int start;
        private int end;

        public TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int end() {
            return this.end;
        }

        public int start() {
            return start;
        }
    }
}
