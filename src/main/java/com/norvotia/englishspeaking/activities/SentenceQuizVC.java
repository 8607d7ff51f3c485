/*
 * Runs a fill-in-the-missing-word quiz over shuffled sentences: one word of each sentence is
 * hidden, its letters become shuffled buttons, and tapping them rebuilds the word until it can be
 * checked. Each sentence has an audio clip that plays from a local file in the app's external
 * files folder when present; otherwise, in quiz type 0, it is streamed from its URL by a
 * background task. A download button enqueues a DownloadManager request, and a broadcast receiver
 * plus a polling thread follow it until the zip is extracted into the same folder. The MediaPlayer
 * is replaced in several places, so the flags audioStopped, audioPrepared and seekBarReady carry
 * the play state across them. onCreate must load the sentences before the first loadSentence call,
 * and the receiver it registers is only unregistered in onDestroy.
 */
package com.norvotia.englishspeaking.activities;

import model.CommonSentence;

import android.Manifest;
import android.animation.Animator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.database.EnglishSpeakingUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norvotia.englishspeaking.R;

import dialogs.DictionaryDialog;

import java.io.File;
import java.lang.reflect.Method;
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

import org.apmem.tools.layouts.FlowLayout;

/**
 * Acts as the single click listener for its fixed views, while the letter buttons built at run
 * time get their own listeners.
 */
public class SentenceQuizVC extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Filled only for quiz types 0 and 1, and loadSentence and nextSentence read it directly, so
     * it must be loaded before either runs.
     */
    private ArrayList<CommonSentence> sentences = null;
    /**
     * Physical screen size in inches, used by addLetterButton to choose smaller letter buttons at
     * or below 4.7.
     */
    private double screenDiagonal;
    /**
     * The current sentence's raw audio URL, which is the download source for quiz type 1.
     */
    private String sentenceAudioUrl;
    /**
     * The URL that is played or streamed. In type 1 it is the per-sentence name built by
     * buildAudioFileName, and its file name also names the local copy.
     */
    private String currentAudioSource;
    /**
     * Set once StreamAudioTask has prepared the player, so the next play skips streaming.
     * prepareAudio clears it when no local file exists.
     */
    private boolean audioPrepared;
    /**
     * Last path part of currentAudioSource, set in prepareAudio and read by getSentenceFilePath,
     * so that path means nothing until prepareAudio has run.
     */
    private String fileName;
    private TextView sentenceText;
    private FlowLayout buttonsLayout;
    private TextView infoText;
    private Button clearButton;
    private TextView downloadStatusText;
    private RelativeLayout waitingLayout;
    private DownloadManager downloadManager;
    /**
     * Id of the most recently enqueued request. Both the completion receiver and the polling
     * thread filter on it, so a newer download makes them ignore older ones.
     */
    private long downloadId;
    private DownloadCompleteReceiver downloadReceiver;
    private AdView adView;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * 0 means startPlayback must still set the seek bar maximum and listener. playClick resets it
     * on every tap, so each playback gets the duration of the clip now loaded.
     */
    private int seekBarReady;
    private MediaPlayer mediaPlayer = null;
    private double currentPosition = 0;
    private double audioDuration = 0;
    private Handler handler = new Handler();
    private AsyncTask<String, String, String> streamTask;
    /**
     * Flipped by every play tap: true means the next tap starts playback, false means it pauses.
     * The completion listeners set it back to true.
     */
    private boolean audioStopped = true;
    private boolean ready = true;
    private boolean started = false;
    private int sentenceIndex = 0;
    /**
     * Words of the current sentence with their punctuation still attached; stripping only happens
     * when the hidden word is copied into answer.
     */
    private ArrayList<String> sentenceWords;
    /**
     * Position in sentenceWords of the hidden word.
     */
    private int wordIndex;
    /**
     * The hidden word with punctuation stripped. Its letters become the buttons, and its length
     * decides when a typed answer is checked.
     */
    private String answer = "";
    /**
     * Letters tapped so far, in tap order. It is reset to empty on each new sentence and on Clear.
     */
    private String typedAnswer;
    /**
     * The hidden word as displayed: typed letters, underscores for untyped places, and its
     * punctuation kept in place.
     */
    private String maskedAnswer;
    /**
     * Read from the intent's quiz_type extra. Type 0 uses all sentences, streams missing audio and
     * downloads one zip. Type 1 builds per-sentence audio names and downloads a zip per lesson.
     */
    private int quizType = 0;
    private boolean answeredCorrectly = false;
    private Button nextButton;
    /**
     * Written by the polling thread and read in the runnable it posts to the UI thread.
     */
    private int downloadPercent = 0;
    private Button slowButton;
    /**
     * Download source for the all-sentences zip. It is used in quiz type 0 both by the dialog and
     * after a permission grant.
     */
    private String sentencesUrl = "http://audio.example/myconversations/sentences/sentences.zip";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_sentence_quiz);
        // The sentences folder must exist before any audio lookup, extraction or download
        // destination refers to it.
        ensureDataDirectory();
        // Get the screen dimensions
        screenDiagonal = getScreenDiagonalInches();
        // Bundle.getInt gives 0 for a missing key, so an intent without quiz_type runs as type 0.
        Bundle extras = getIntent().getExtras();
        quizType = extras.getInt("quiz_type");
        findViewById(R.id.relBack).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        playButton = (ImageButton) findViewById(R.id.imgPlay);
        downloadStatusText = (TextView) findViewById(R.id.cmdDownload);
        sentenceText = (TextView) findViewById(R.id.text_sentence);
        buttonsLayout = (FlowLayout) findViewById(R.id.flowButtons);
        infoText = (TextView) findViewById(R.id.text_info);
        clearButton = (Button) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next);
        waitingLayout = findViewById(R.id.relWaiting);
        waitingLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.relWaiting).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        playButton.setOnClickListener(this);
        downloadStatusText.setOnClickListener(this);
        findViewById(R.id.imgDict).setOnClickListener(this);

        ready = true;
        audioPrepared = false;
        // A player is created even before any source is known, because later code calls methods on
        // it without a null check.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        if(EnglishSpeakingUtils.ready) {
            setAudioAttributes();
        }
        started = true;
        // Only types 0 and 1 load and shuffle sentences; the shuffle gives each visit a different
        // order, walked by nextSentence.
        if (quizType == 0 || quizType == 1) {
            EnglishSpeakingUtils.initWordsDb(this);
            sentences = EnglishSpeakingUtils.wordsDb.getCommonSentences("@");
            Collections.shuffle(sentences);
        }
        sentenceIndex = 0;
        // Needs the views found above, since prepareAudio uses seekBar and playButton and the quiz
        // text goes into sentenceText.
        loadSentence();
        slowButton = findViewById(R.id.btnSlow);
        slowButton.setTag("0");
        // Playback speed changes use PlaybackParams, which exist from API 23. Older devices keep
        // the button visible but with zero width, so it takes no space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slowButton.setVisibility(View.VISIBLE);
            slowButton.setBackgroundResource(R.drawable.slowbutton_disabled);
            slowButton.setTag("0");
            slowButton.setOnClickListener(this);
        } else {
            slowButton.setVisibility(View.VISIBLE);
            slowButton.getLayoutParams().width = 0;
        }
        // REGISTER DOWNLOAD RECEIVER
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        // From API 33 a dynamically registered receiver must declare whether it is exported. It is
        // exported here because the completion broadcast comes from the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        // In type 0, extracts any sentences.zip already present (for example, one left by an
        // earlier download) while the waiting overlay blocks the screen.
        if (quizType == 0) new ExtractZipTask().execute("");
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and unregisters the receiver registered in onCreate. Nulling
        // mediaPlayer also ends the progressUpdater loop.
        super.onDestroy();
        if (adView != null) adView.destroy();
        seekBar = null;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The slow-mode case relies on falling through into
        // the waiting-layout case when turning slow mode off.
        switch (v.getId()) {
            case R.id.relBack:
                finish();
                break;
            case R.id.imgPlay:
                playClick(v);
                break;
            case R.id.btnSlow:
                // The tag holds the slow-mode state as "0" or "1". startPlayback reads it at each
                // start, so a change applies from the next playback.
                if (slowButton.getTag().toString().equalsIgnoreCase("0")) {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_enabled);
                    slowButton.setTag("1");
                    break;
                }
                slowButton.setBackgroundResource(R.drawable.slowbutton_disabled);
                slowButton.setTag("0");
                // falls through: turning slow mode off also hides the waiting layout
            case R.id.relWaiting:
                waitingLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_next:
                nextSentence();
                break;
            case R.id.cmdDownload:
                showDownloadDialog();
                break;
            case R.id.imgDict:
                new DictionaryDialog(this, "").show();
                break;
            case R.id.btn_clear:
                // Clear does nothing after a correct answer. If the whole word had been typed, a
                // result message is showing, so it is animated away before the letters are reset.
                if (!answeredCorrectly) {
                    if (typedAnswer.length() == answer.length()) {
                        animateInfoOut();
                    }
                    typedAnswer = "";
                    maskedAnswer = "";
                    updateMaskedAnswer();
                    sentenceText.setText(buildDisplayText());
                    sentenceText.setTextColor(Color.rgb(57, 59, 59));
                    // Re-enables every letter button, because each was disabled when tapped, so
                    // all letters can be used again.
                    for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                        View child = buttonsLayout.getChildAt(i);
                        if (child instanceof Button) {
                            Button btn = (Button) child;
                            setLetterButtonState(btn, true);
                        }
                    }
                }
                break;

        }

    }

    /**
     * Unzips sentences.zip off the UI thread with the waiting overlay shown. extractZip returns
     * false without error when no zip is present.
     */
    private class ExtractZipTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            extractZip("sentences.zip");

            return "ok";
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            // Update progress (optional)
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            waitingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for confirmation before downloading. On Download, quiz type 0 fetches the all-sentences
     * zip and any other type uses the current sentence's audio URL. Exceptions while building the
     * dialog are ignored.
     */
    private void showDownloadDialog() {

        try {
            String message;
            if (quizType == 1) {
                message = "Download audios of this lesson?";
            } else {
                message = "Download all sentence audios?";
            }
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String downloadUrl;
                            if (quizType == 0) {
                                downloadUrl = sentencesUrl;
                            } else {
                                downloadUrl = sentenceAudioUrl;
                            }
                            startDownload(downloadUrl);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder
                    = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder
                    .setMessage(message)
                    .setPositiveButton("Download", dialogClickListener)
                    .setNegativeButton("Cancel", dialogClickListener).show();
        } catch (Exception ex) {

        }

    }

    /**
     * Letter buttons are disabled once tapped, so each letter can be used only once until Clear or
     * the next sentence.
     */
    private void setLetterButtonState(Button button, boolean showAsEnabled) {
        button.setEnabled(showAsEnabled);
        if (showAsEnabled) {
            button.setBackgroundResource(R.drawable.button0);
        } else {
            button.setBackgroundResource(R.drawable.button0_disabled);
        }
    }

    /**
     * Used for the Next button, which is disabled at each new sentence and enabled only by a
     * correct answer.
     */
    private void setAnswerButtonState(Button button, boolean showAsEnabled) {
        button.setEnabled(showAsEnabled);
        if (showAsEnabled) {
            button.setBackgroundResource(R.drawable.correctbutton);
        } else {
            button.setBackgroundResource(R.drawable.disablenavbutton);
        }
    }

    private void ensureDataDirectory() {
        // The folder name comes from EnglishSpeakingUtils.sentencesKey; audio files and zips all
        // live under it.
        File directory = new File(getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.sentencesKey);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private String getSentenceFilePath() {
        // Depends on fileName, which prepareAudio sets from the current audio source.
        String path = getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.sentencesKey + "/" + fileName;
        return path;
    }

    /**
     * Computes the diagonal with Pythagoras on the width and height in inches. For example,
     * 1080×1920 px at 440 dpi on both axes gives 2.45 and 4.36 inches, so the diagonal is √(6.03 +
     * 19.04) ≈ 5.0.
     */
    private double getScreenDiagonalInches() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        double wi = (double) width / (double) dm.xdpi;
        double hi = (double) height / (double) dm.ydpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        return Math.sqrt(x + y);
    }

    /**
     * The AdView is created in code and added to the container before loading. The listener hides
     * it when loading fails, and it is shown again once an ad arrives.
     */
    private void loadAd() {
        try {
            LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
            AdRequest adRequest;
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);
            adRequest = new AdRequest.Builder().build();
            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null) adView.setVisibility(View.GONE);
        } catch (Exception ex) {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    }

    private void deleteZipFile() {
        // Removes an old sentences.zip before a new download, so the path extractZip reads is not
        // occupied by a stale file.
        String path = getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.sentencesKey + "/sentences.zip";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Called for every new sentence. It replaces the player, then prepares the local audio file
     * synchronously if one exists. Otherwise it clears audioPrepared, so a later play in type 0
     * streams the clip. Preparation errors are ignored.
     */
    private void prepareAudio() {
        resetPlayer();
        // The seek bar stays disabled until startPlayback has a prepared clip and its duration.
        seekBar.setEnabled(false);
        fileName = EnglishSpeakingUtils.getFileName(currentAudioSource);
        String filePath = getSentenceFilePath();
        File file = new File(filePath);
        boolean audioDownloaded = file.exists();
        try {
            if (audioDownloaded) {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                playButton.setImageResource(R.drawable.play);
            } else {
                audioPrepared = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Bounces the CORRECT or WRONG label in from the left over 700 ms.
     */
    private void animateInfoIn() {
        infoText.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.BounceInLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0).duration(700).repeat(0).playOn(infoText);
    }

    /**
     * Slides the label out over 400 ms and clears its text only after the animation ends, so the
     * old result does not vanish before it has moved away.
     */
    private void animateInfoOut() {
        YoYo.with(Techniques.SlideOutLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0).duration(400).repeat(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                infoText.setText("");
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .playOn(infoText);
    }

    /**
     * Advances and wraps to the start. With 5 sentences, index 4 becomes 5, which is past 4, so it
     * goes back to 0.
     */
    private void nextSentence() {
        sentenceIndex++;
        if (sentenceIndex > sentences.size() - 1) sentenceIndex = 0;
        loadSentence();
    }

    private void pauseAudio() {
        mediaPlayer.pause();
    }

    /**
     * Starts the current player: shows the pause icon, attaches a completion listener that
     * restores the play state, applies the slow or normal speed, then starts.
     */
    private void startPlayback() {
        playButton.setImageResource(R.drawable.pause);
        ensurePlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                audioStopped = true;
                playButton.setImageResource(R.drawable.play);
                playButton.setEnabled(true);
            }
        });
        // The speed is set before start, so each playback follows the slow-mode tag at that
        // moment.
        if (slowButton.getTag().toString().equalsIgnoreCase("1")) {
            setPlaybackSpeed(mediaPlayer, true);
        } else {
            setPlaybackSpeed(mediaPlayer, false);
        }
        mediaPlayer.start();
        audioDuration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();
        // The maximum is set in milliseconds from getDuration, so seek bar positions map directly
        // onto seekTo positions.
        if (seekBarReady == 0) {
            seekBar.setMax((int) audioDuration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the player; the 100 ms updates from progressUpdater
                    // pass fromUser false and are not fed back into seekTo.
                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            seekBarReady = 1;
        }
        seekBar.setEnabled(true);
        seekBar.setProgress((int) currentPosition);
        // Starts the 100 ms position polling that progressUpdater keeps reposting.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Copies the player position onto the seek bar every 100 ms by reposting itself. It stops only
     * once mediaPlayer is null, which onDestroy arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {

            } else {
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int) currentPosition);
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    /**
     * On the first play of a clip with no local file, prepares it from the network in
     * StreamAudioTask, which starts playback when done. If already prepared, it plays at once.
     */
    private void startStreaming() {
        try {

            if (!audioPrepared) {
                streamTask = new StreamAudioTask();
                streamTask.execute(currentAudioSource);
            } else {
                startPlayback();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Prepares the current player from a URL in the background with the waiting overlay shown. The
     * three-argument setDataSource is called through reflection so a User-Agent header goes with
     * the request.
     */
    class StreamAudioTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // A task cancelled before it runs skips preparation, and AsyncTask then calls
                // onCancelled instead of onPostExecute.
                if (!this.isCancelled()) {
                    Map<String, String> headerData;
                    headerData = new HashMap<String, String>();
                    headerData.put("User-Agent", "Mozilla/5.0");
                    Uri uri;
                    uri = Uri.parse(strings[0]);
                    Class<?> paramTypes[] = {Context.class, Uri.class, Map.class};
                    Object arglist[] = {SentenceQuizVC.this, uri, headerData};
                    Method setDataSourceMethod = mediaPlayer.getClass().getMethod("setDataSource", paramTypes);
                    setDataSourceMethod.invoke(mediaPlayer, arglist);
                    mediaPlayer.prepare();
                }
            } catch (Exception e) {
                // a failed prepare ends like a cancel: onCancelled replaces the player
                cancel(false);
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * Runs for a failed or cancelled stream. It drops the overlay and replaces the player,
         * which the failed prepare may have left unusable.
         */
        protected void onCancelled() {

            waitingLayout.setVisibility(View.INVISIBLE);
            audioPrepared = false;
            // Undoes the flip made by the play tap, so the next tap tries to play again.
            audioStopped = !audioStopped;
            createMediaPlayer();
        }

        /**
         * Runs only after a prepare without error. Marking the clip prepared lets later taps call
         * startPlayback directly.
         */
        protected void onPostExecute(String result) {
            waitingLayout.setVisibility(View.INVISIBLE);
            audioPrepared = true;
            startPlayback();
        }
    }

    /**
     * Each tap flips audioStopped. The new value decides between starting playback and pausing,
     * and nothing happens when EnglishSpeakingUtils.ready is false.
     */
    private void playClick(View view) {
        seekBarReady = 0;
        audioStopped = !audioStopped;
        if (!EnglishSpeakingUtils.ready) {

        } else {
            if (!audioStopped) {
                // playing
                // check if audio has been downloaded
                String filePath = getSentenceFilePath();
                File file = new File(filePath);
                boolean audioDownloaded = file.exists();
                // A local file always wins over streaming. The player is rebuilt and prepared
                // synchronously on each play, so playback starts from the beginning.
                if (audioDownloaded) {
                    // playing
                    try {
                        createMediaPlayer();
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                        playButton.setImageResource(R.drawable.pause);
                        startPlayback();
                    } catch (Exception ex) {
                        // A failed prepare restores the stopped state, so the next tap tries to
                        // play again rather than pause.
                        audioStopped = true;
                    }
                } else {
                    // stream if listening mode
                    if (quizType == 0) {
                        setAudioAttributes();
                        startStreaming();
                    } else {
                        if (quizType == 1) {
                            EnglishSpeakingUtils.showMessageDialog(this, "Please download audio for listening.");
                        }
                    }
                }
            } else {
                // pausing
                playButton.setImageResource(R.drawable.play);
                pauseAudio();
            }
        }
    }

    /**
     * Builds a per-sentence audio name by inserting a two-digit index before the extension. For
     * example, "a/lesson.mp3" with index "7" becomes "a/lesson_07.mp3", and index "12" gives
     * "a/lesson_12.mp3". The index must be a decimal integer string, or parseInt throws.
     */
    private String buildAudioFileName(String audioUrl, String index) {
        if (Integer.parseInt(index) < 10) {
            index = "0" + index;
        }
        return audioUrl.replace(".mp3", "") + "_" + index + ".mp3";
    }

    /**
     * Swaps every ".mp3" for ".zip". Type 1 uses it to download a zip named after the lesson's
     * audio URL.
     */
    private String zipNameFromMp3(String fileName) {
        return fileName.replace(".mp3", ".zip");
    }

    /**
     * Resets the quiz for sentenceIndex. It shows the text, picks the audio source by quiz type,
     * prepares any local audio, chooses a word to hide, builds one button per shuffled letter, and
     * shows the sentence with the masked word.
     */
    private void loadSentence() {
        audioStopped = true;
        answeredCorrectly = false;
        setAnswerButtonState(nextButton, false);
        animateInfoOut();
        // prepare in resetPlayer
        sentenceText.setText(sentences.get(sentenceIndex).text);
        sentenceText.setTextColor(Color.rgb(57, 59, 59));
        sentenceAudioUrl = sentences.get(sentenceIndex).audioUrl;
        if (quizType == 0) {
            currentAudioSource = sentences.get(sentenceIndex).audioUrl;
        } else {
            if (quizType == 1) {
                currentAudioSource = buildAudioFileName(sentences.get(sentenceIndex).audioUrl, String.valueOf(sentences.get(sentenceIndex).id));
            }
        }
        // Also replaces the player, so a clip from the previous sentence stops here.
        prepareAudio();
        maskedAnswer = "";
        sentenceWords = EnglishSpeakingUtils.splitWords(sentences.get(sentenceIndex).text);
        int numTries = 0;
        String tempAnswer;
        int wordlen = 2;
        if (quizType == 1) wordlen = 3;
        do {
            wordIndex = EnglishSpeakingUtils.randomInt(0, sentenceWords.size() - 1);
            tempAnswer = sentenceWords.get(wordIndex);
            tempAnswer = stripPunctuation(tempAnswer);
            answer = tempAnswer;
            numTries++;
        } while (numTries < 10 && answer.length() < wordlen);
        // Repeated letters each get their own button, so a word like "see" gives three buttons: s,
        // e, e.
        List<String> letters = new ArrayList<String>();
        for (int i = 0; i < answer.length(); i++) {
            letters.add(String.valueOf(answer.charAt(i)));
        }
        Collections.shuffle(letters);
        buttonsLayout.removeAllViews();
        for (int j = 0; j < letters.size(); j++) {
            String letter = letters.get(j);
            addLetterButton(letter);
        }
        maskedAnswer = "";
        typedAnswer = "";
        updateMaskedAnswer();
        sentenceText.setText(buildDisplayText());
    }

    /**
     * Removes ? . , ! and ; anywhere in the word. For example, "well," becomes "well".
     */
    private String stripPunctuation(String src) {
        src = src.replace("?", "");
        src = src.replace(".", "");
        src = src.replace(",", "");
        src = src.replace("!", "");
        src = src.replace(";", "");
        return src;
    }

    /**
     * Makes a square button sized from 30 sp plus a base of 50 px, or 26 px on screens of 4.7
     * inches or less. The text is also 30 sp with no padding, so the letter fills it.
     */
    private void addLetterButton(String letter) {
        int baseHeight = 50;
        if (screenDiagonal <= 4.7f) baseHeight = 26;
        Button lBtn = new Button(this);
        lBtn.setText(letter);
        lBtn.setAllCaps(false);
        lBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        lBtn.setTextColor(Color.rgb(52, 53, 54));
        int heightPx = EnglishSpeakingUtils.spToPx(30, this) + baseHeight;
        lBtn.setPadding(0, 0, 0, 0);
        lBtn.setBackgroundResource(R.drawable.button0);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(heightPx, heightPx);
        params.setMargins(10, 10, 0, 0);
        lBtn.setLayoutParams(params);
        lBtn.setGravity(Gravity.CENTER);
        lBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLetterPicked((Button) v);
            }
        });
        buttonsLayout.addView(lBtn);
    }

    /**
     * Appends the tapped letter, disables its button and redraws. The answer is judged only once
     * the typed length equals the answer length. For example, with answer "ten", tapping t, e, n
     * is correct, while n, e, t gives "net" and is marked wrong.
     */
    private void onLetterPicked(Button btn) {
        setLetterButtonState(btn, false);
        typedAnswer += btn.getText().toString();
        updateMaskedAnswer();
        sentenceText.setText(buildDisplayText());
        if (typedAnswer.length() == answer.length()) {
            // The comparison ignores case, and the stored flag stops Clear from resetting a solved
            // word.
            answeredCorrectly = typedAnswer.equalsIgnoreCase(answer);
            showResult(answeredCorrectly);
        } else {
            sentenceText.setTextColor(Color.rgb(57, 59, 59));
        }
    }

    /**
     * A correct answer turns the sentence green and enables Next. A wrong one turns it red and
     * leaves Next disabled, so Clear is the only way to retry.
     */
    private void showResult(Boolean correct) {
        infoText.setVisibility(View.VISIBLE);
        if (correct) {
            // all correct
            infoText.setTextColor(Color.rgb(58, 243, 84));
            infoText.setText("CORRECT");
            sentenceText.setTextColor(Color.rgb(28, 140, 48));
            animateInfoIn();
            setAnswerButtonState(nextButton, true);
        } else {
            // no, wrong
            infoText.setTextColor(Color.rgb(255, 150, 151));
            infoText.setText("WRONG");
            sentenceText.setTextColor(Color.rgb(176, 0, 37));
            animateInfoIn();
        }
    }

    /**
     * Joins the words with single spaces, substituting maskedAnswer at wordIndex. For example,
     * with "The dog ran." hiding "dog" and "d" typed, the result is "The d__ ran.".
     */
    private String buildDisplayText() {
        String out = "";
        String rawword;
        for (int i = 0; i < sentenceWords.size(); i++) {
            if (i != wordIndex) {
                rawword = sentenceWords.get(i);
                out += rawword + " ";
            } else {
                out += maskedAnswer + " ";
            }
        }
        return out.trim();
    }

    /**
     * Walks the original hidden word, including its punctuation. ? . , ! are copied as they are,
     * and every other position shows the typed letter at the same index or "_". For example,
     * "dog." with "do" typed gives "do_.".
     */
    private void updateMaskedAnswer() {
        maskedAnswer = "";
        for (int i = 0; i < sentenceWords.get(wordIndex).length(); i++) {
            // mask or not mask
            if (String.valueOf(sentenceWords.get(wordIndex).charAt(i)).equalsIgnoreCase("?") ||
                    String.valueOf(sentenceWords.get(wordIndex).charAt(i)).equalsIgnoreCase(".") ||
                    String.valueOf(sentenceWords.get(wordIndex).charAt(i)).equalsIgnoreCase(",") ||
                    String.valueOf(sentenceWords.get(wordIndex).charAt(i)).equalsIgnoreCase("!")) {
                maskedAnswer += sentenceWords.get(wordIndex).charAt(i);
            } else {
                if (i >= typedAnswer.length()) {
                    maskedAnswer += "_";
                } else {
                    maskedAnswer += typedAnswer.charAt(i);
                }
            }
        }
    }

    /**
     * Receives completion broadcasts for any download, but looks up only downloadId, so unrelated
     * downloads finishing cause no action beyond re-enabling the download button.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                downloadStatusText.setEnabled(true);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    handleDownloadStatus(c);
                }
                c.close();
            }
        }
    }

    /**
     * Maps the DownloadManager status to text. Anything but success is shown with its reason code,
     * while success in type 0 starts extraction in the background.
     */
    private void handleDownloadStatus(Cursor c) {
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
        String statusText = "";
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                statusText = "FAILED";
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "Download Complete.";
                break;
        }

        if (!statusText.equalsIgnoreCase("download complete.")) {
            EnglishSpeakingUtils.showMessageDialog(this, statusText + ": " + reason);
        } else {
            if (quizType == 0) {
                new MarkDownloadedTask().execute();
            }
        }
    }

    /**
     * Extracts the downloaded zip in the background with the download button disabled. On success
     * the button reads "Downloaded" and stays disabled; on failure it reads "FAILED" and is
     * enabled again.
     */
    private class MarkDownloadedTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadStatusText.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {

            return extractZip("sentences.zip") ? "ok" : "failed";
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            // Update progress (optional)
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!result.equals("ok")) {
                downloadStatusText.setEnabled(true);
                downloadStatusText.setText("FAILED");
                return;
            }
            downloadStatusText.setEnabled(false);
            downloadStatusText.setText("Downloaded");
        }
    }

    /**
     * Unzips sentencesKey/fileName into the sentencesKey folder. The zip is deleted only when
     * unzipping reports success. Returns false when the zip is missing or any exception occurs.
     */
    private boolean extractZip(String fileName) {
        try {
            String filePath = getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.sentencesKey + "/" + fileName;
            File file = new File(filePath);
            if (file.exists()) {
                boolean result = EnglishSpeakingUtils.unzipToExternal(this, EnglishSpeakingUtils.sentencesKey + "/" + fileName, EnglishSpeakingUtils.sentencesKey);
                if (result) {
                    file.delete();
                }
                return result;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Checks the network and the RECORD_AUDIO permission. It returns early when the permission is
     * missing, and onRequestPermissionsResult calls it again once granted. It then enqueues the
     * download unless one for the same file name is already paused, pending or running.
     */
    private void startDownload(String url) {
        try {

            if (!EnglishSpeakingUtils.isNetworkConnected(this)) {
                EnglishSpeakingUtils.showMessageDialog(this, "Network unavailable!");
            } else {
                if (!EnglishSpeakingUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    requestAudioPermission();
                    return;
                }
                deleteZipFile();
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                Cursor cursor = downloadManager.query(q);
                int col = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                cursor.moveToFirst();
                boolean downloading = false;
                // Compares only file names, so a queued download of the same name from another
                // path also counts. Once found, the flag stays true for the rest of the loop.
                while (!cursor.isAfterLast()) {
                    if (downloading || EnglishSpeakingUtils.getFileName(url).equalsIgnoreCase(EnglishSpeakingUtils.getFileName(cursor.getString(col)))) {
                        // Already downloading
                        downloading = true;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                if (!downloading) {
                    downloadStatusText.setEnabled(false);
                    downloadStatusText.setText("Downloading...");
                    Uri fileUri = Uri.parse(url);
                    Uri myUri;
                    // Type 1 downloads the zip next to the mp3 URL and saves it under the zip name
                    // in the sentences folder.
                    if (quizType == 1) {
                        myUri = Uri.parse(zipNameFromMp3(url));
                    } else {
                        myUri = fileUri;
                    }
                    DownloadManager.Request request = new
                            DownloadManager.Request(myUri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setAllowedOverRoaming(false);
                    request.setTitle("Downloading Sentences");
                    request.setDescription("Speak English Fluently");
                    String path = "/" + EnglishSpeakingUtils.sentencesKey;
                    String fileName = EnglishSpeakingUtils.getFileName(url);
                    if (quizType == 0) {
                        request.setDestinationInExternalFilesDir(this, path, fileName);
                    } else {
                        if (quizType == 1) {
                            fileName = zipNameFromMp3(fileName);
                            request.setDestinationInExternalFilesDir(this, path, fileName);
                        }
                    }
                    downloadId = downloadManager.enqueue(request);
                    // Use a separate thread to update UI with download progress
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean downloading = true;
                            while (downloading) {
                                try {
                                    DownloadManager.Query q = new DownloadManager.Query();
                                    q.setFilterById(downloadId);
                                    Cursor cursor = downloadManager.query(q);
                                    if (cursor.getCount() < 1) {
                                        // the download no longer exists; stop polling
                                        downloading = false;
                                    } else if (cursor.moveToFirst()) {
                                        int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                            downloading = false;
                                        }
                                        if (bytesTotal > 0) {
                                            // Multiplying by 100L keeps the product in long range;
                                            // as an int, the product would overflow once more than
                                            // about 21 MB had arrived. For example, 3,000,000 of
                                            // 12,000,000 bytes gives 25.
                                            downloadPercent = (int) ((bytesDownloaded * 100L) / bytesTotal);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    downloadStatusText.setText(" Downloading.... " + downloadPercent + "%");
                                                    // At 100% the bytes are in, but the completion
                                                    // broadcast and extraction still follow, hence the
                                                    // warning not to quit.
                                                    if (downloadPercent >= 100) {
                                                        downloadStatusText.setText("Saving files... Do NOT quit.");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    cursor.close();
                                } catch (Exception e) {
                                    downloading = false;
                                }
                            }
                        }
                    }).start();
                } else {
                    EnglishSpeakingUtils.showMessageDialog(this, "The data is being downloaded.");
                }
            }
        } catch (Exception ex) {
            EnglishSpeakingUtils.showMessageDialog(this, ex.getMessage());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // a download that waited for the permission goes on once it is granted
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the same URL choice as the download dialog.
            startDownload(quizType == 0 ? sentencesUrl : sentenceAudioUrl);
        }
    }

    /**
     * Request code 1 is the value onRequestPermissionsResult checks before resuming the download.
     */
    private void requestAudioPermission() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.RECORD_AUDIO;
        if (!EnglishSpeakingUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Stops and releases the current player and installs a fresh one with attributes and a
     * completion listener that returns the play button to its play state.
     */
    private void resetPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.isPlaying();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            if(EnglishSpeakingUtils.ready) {
                setAudioAttributes();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    audioStopped = true;
                    playButton.setImageResource(R.drawable.play);
                    playButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Replaces the player without stopping it first. It is used before preparing a local file in
     * playClick and after a failed stream.
     */
    private void createMediaPlayer() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        if(EnglishSpeakingUtils.ready) {
            setAudioAttributes();
        }
    }

    /**
     * Applies to whatever mediaPlayer holds at the time, so every code path that replaces the
     * player calls it again for the new one.
     */
    private void setAudioAttributes() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        mediaPlayer.setAudioAttributes(audioAttributes);
    }

    /**
     * Below API 23 the speed is left unchanged. Any error from setting it is shown in a message
     * dialog instead of being thrown.
     */
    private void setPlaybackSpeed(MediaPlayer player, boolean toSlow) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (toSlow) {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(EnglishSpeakingUtils.slowPlaybackSpeed));
                } else {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(1));
                }
            }
        } catch (Exception ex) {
            EnglishSpeakingUtils.showMessageDialog(this, ex.getMessage());
        }
    }

    /**
     * Creates a player only when the field is null; an existing player is used as it is.
     */
    private void ensurePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);
            if(EnglishSpeakingUtils.ready) {
                setAudioAttributes();
            }
        }
    }

}
