/*
 * Shows one conversation lesson on an Android screen: it plays the lesson audio, shows the
 * transcript with each speaker's name in its own color, and for some list types offers two
 * quizzes. The intent extra "list_type" decides the flow. It controls whether the transcript is
 * read from an asset and the quizzes are built, which last-visit record is saved, and which tabs
 * are shown. Audio plays from a downloaded file under the app's external files directory when one
 * exists, otherwise from the network through an AsyncTask that prepares the MediaPlayer; a Handler
 * runnable then moves the seek bar every 100 ms. The spelling quiz hides one word of a transcript
 * line and has the user tap its shuffled letters, while the ordering quiz has the user tap the
 * shuffled words of a sentence fragment back into order. onCreate must run setupLesson before
 * loading either quiz, because setupLesson fills the sentence and word lists.
 */
package com.norvotia.englishspeaking.activities;

import model.Lesson;
import model.FavoriteLesson;
import model.Sentence;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import app.database.EnglishSpeakingUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.norvotia.englishspeaking.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

import dialogs.DictionaryDialog;

/**
 * One activity handles every button through the single onClick below, which routes by view id.
 * Quiz tiles and letter buttons get their own anonymous listeners instead.
 */
public class ConversationDetailVC extends AppCompatActivity implements View.OnClickListener {
    private ImageView imageView;
    private TextView transcriptView;
    private TextView vocabView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton downloadButton;
    private Button transcriptTab;
    private Button vocabTab;
    private Button quizTab;
    private Button quizTab2;
    private ImageButton bookmarkButton;
    private ViewFlipper contentFlipper;
    /**
     * Static, so the class holds this value rather than one screen. setupLesson overwrites it from
     * the lesson before any download or stream uses it.
     */
    private static String audioUrl = "";
    private String audioFileName;
    private Handler handler;
    private MediaPlayer player;
    /**
     * Starts true. togglePlay flips it before acting, so after a flip false means "start playing"
     * and true means "pause".
     */
    private boolean paused;
    private ProgressDialog loadingDialog;
    /**
     * Copies the player position into the seek bar and reposts itself every 100 ms for as long as
     * a player exists.
     */
    private Runnable progressUpdater;
    /**
     * Both values are milliseconds as reported by MediaPlayer. The seek bar uses the same unit for
     * its max and progress.
     */
    private double currentPosition;
    private double duration;
    /**
     * Stays 0 until the first startAudio installs the seek bar listener and sets the max, then 1,
     * so that setup runs once per screen.
     */
    private int seekInitialized;
    /**
     * True once the streamed source has been prepared. prepareAudio then starts the player
     * directly instead of preparing again.
     */
    private boolean audioPrepared;
    private ProgressBar downloadProgress;
    private boolean initialState;
    private Lesson lesson;
    /**
     * True when the current player already holds the local file as its data source. togglePlay
     * reads it so it does not set a source twice.
     */
    private boolean sourceLoaded;
    /**
     * PRDownloader request id. It stays 0 until the first download, and downloadAudio checks it to
     * refuse a second download while one is running.
     */
    private int downloadId;
    private AdView adView;
    /**
     * Set to 0 in the constructor. loadSentenceQuiz asks for hidden words of at least 3 letters
     * when this is 1, and at least 2 letters otherwise.
     */
    private int difficulty;
    private TextView sentenceView, sentenceInfoView;
    private FlowLayout letterFlow;
    private Button clearButton, nextButton;
    private TextView wordInfoView;
    private Button clearButton2, nextButton2;
    private FlowLayout answerFlow, sourceFlow;
    private TextView emptyAnswerView;
    /**
     * Set when the spelled word matches. The clear button does nothing while it is true, so a
     * solved word stays shown.
     */
    private boolean sentenceCorrect = false;
    /**
     * Letters tapped so far for the hidden word, in tap order. buildHint writes them into the
     * blanks.
     */
    private String typedLetters;
    private boolean isReady;
    /**
     * Screen diagonal in inches from getScreenDiagonal. addLetterButton picks the smaller letter
     * size at 4.7 inches or less.
     */
    private double screenInches;
    /**
     * Words of the current quiz sentence, with punctuation still attached. currentWordIndex points
     * at the hidden one.
     */
    private ArrayList<String> sentenceWords;
    private int currentWordIndex;
    /**
     * Both lists stay null until setupLesson parses a transcript, which happens only for list
     * types 1 to 3. They hold whole lines for the spelling quiz and fragments of three or more
     * words for the ordering quiz.
     */
    private ArrayList<Sentence> sentences = null;
    private ArrayList<Sentence> words = null;
    private int sentenceIndex = 0;
    private int wordIndex = 0;
    /**
     * The hidden word with its punctuation removed. Its length is both the number of letter
     * buttons and the number of taps before the answer is checked.
     */
    private String targetWord = "";
    private Boolean wordInfoShown = false;
    /**
     * The current fragment's words in shuffled order. The source row is rebuilt from this list
     * whenever it needs resetting.
     */
    private ArrayList<String> wordChoices;
    /**
     * Set after a correct ordering answer. Every tile tap and the second clear button are then
     * ignored until loadWordQuiz clears it.
     */
    private boolean answerLocked = false;
    private String imageBaseUrl = "https://images.example/ecp/short_convo_images/";

    /**
     * Runs before onCreate, so only non-view state is set here. The Handler is tied to the thread
     * constructing the activity, which the progress runnable relies on to touch the seek bar.
     */
    public ConversationDetailVC() {
        difficulty = 0;
        currentPosition = 0;
        duration = 0;
        seekInitialized = 0;
        handler = new Handler();
        paused = true;
        initialState = true;
        audioPrepared = false;
        sourceLoaded = false;
        downloadId = 0;
        progressUpdater = new Runnable() {
            public void run() {
                // Once onDestroy has set the player to null, the runnable does not repost, which
                // ends the update loop.
                if (player != null) {
                    currentPosition = player.getCurrentPosition();
                    seekBar.setProgress((int) currentPosition);
                    handler.postDelayed(this, 100);
                }
            }
        };
    }

    /**
     * Gives each new speaker a color in order of first appearance. Indices 0 to 6 get the listed
     * colors, and any index from 7 up gets the same color as index 5.
     */
    private String colorForIndex(int i) {
        if (i == 0)
            return "#4B95FE";
        if (i == 1)
            return "#25B63D";
        if (i == 2)
            return "#C98F28";
        if (i == 3)
            return "#D94712";
        if (i == 4)
            return "#CA39D1";
        if (i == 5)
            return "#7E58DE";
        if (i == 6)
            return "#DB6A93";
        return "#7E58DE";
    }

    /**
     * Builds one tappable word tile for the source row of the ordering quiz. Taps go to
     * onWordChoiceClicked.
     */
    private void addTile(String word, final FlowLayout row) {
        TextView tile = new TextView(this);
        String label = word.trim();
        // Pads one- and two-letter words with spaces so short tiles are not too narrow, for
        // example "I" becomes "  I  ". Every reader of tile text trims it, so the padding never
        // reaches answer comparisons.
        if (label.length() == 1) label = "  " + label + "  ";
        else if (label.length() == 2) label = " " + label + " ";
        tile.setText(label);
        tile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tile.setTextColor(Color.rgb(255, 255, 255));
        tile.setIncludeFontPadding(false);
        int p = 22, v = 20;
        tile.setPadding(p, v, p, v);
        tile.setBackgroundResource(R.drawable.button2);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 0, 0);
        tile.setLayoutParams(lp);
        tile.setGravity(Gravity.CENTER);
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onWordChoiceClicked((TextView) v);
            }
        });
        row.addView(tile);
    }

    /**
     * Builds a tile for the answer row, 1 sp smaller than source tiles. Its taps go to
     * onAnswerTileClicked.
     */
    private void addAnimatedTile(String word, final FlowLayout row,
                                 Boolean animate) {
        TextView tile = new TextView(this);
        String label = word.trim();
        if (label.length() == 1) label = "  " + label + "  ";
        else if (label.length() == 2) label = " " + label + " ";
        tile.setText(label);
        tile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tile.setTextColor(Color.rgb(255, 255, 255));
        tile.setIncludeFontPadding(false);
        int p = 22, v = 20;
        tile.setPadding(p, v, p, v);
        tile.setBackgroundResource(R.drawable.button2);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 0, 0);
        tile.setLayoutParams(lp);
        tile.setGravity(Gravity.CENTER);
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAnswerTileClicked((TextView) v);
            }
        });
        row.addView(tile);
        // Only a tile added by a fresh tap flips in, over 500 ms. Rebuilding the row passes false,
        // so the tiles that remain do not replay the animation.
        if (animate) {
            YoYo.AnimationComposer anim = YoYo.with(Techniques.FlipInX);
            anim.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0).duration(500).repeat(0).playOn(tile);
        }
    }

    /**
     * Builds one square letter button for the spelling quiz. Its side is a base of 26 or 50 px
     * plus the pixel size of 30 sp; if spToPx returned 90, a 5-inch screen would get 140 px
     * squares.
     */
    private void addLetterButton(String letter) {
        int tileSize;
        if (screenInches <= 4.7f) tileSize = 26;
        else tileSize = 50;
        Button button = new Button(this);
        button.setText(letter);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        button.setTextColor(Color.rgb(52, 53, 54));
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundResource(R.drawable.button0);
        int newSize = tileSize
                + EnglishSpeakingUtils.spToPx(30, this);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(newSize,
                newSize);
        lp.setMargins(10, 10, 0, 0);
        button.setLayoutParams(lp);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLetterClicked((Button) v);
            }
        });
        letterFlow.addView(button);
    }

    /**
     * The file path is the external files directory, then americanEnglishKey, then audioFileName.
     * audioFilePath, deleteAudioFile, setupLesson and downloadAudio build the same path, so they
     * all agree on where the download lives.
     */
    private boolean audioFileExists() {
        String filePath = getExternalFilesDir(null).getPath() + "/"
                + EnglishSpeakingUtils.americanEnglishKey + "/" + audioFileName;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Updates the in-memory flag, the icon and the database together, so the next tap on the
     * button sees the new state. It stores the lesson's title, subtitle and audio URL with the id.
     */
    private void setBookmark(int lessonId, boolean isBookmarked) {
        bookmarked = isBookmarked;
        bookmarkButton
                .setBackgroundResource(isBookmarked ? R.drawable.favorite : R.drawable.infavorite);
        EnglishSpeakingUtils.newsDb.saveBookmark(new FavoriteLesson(lessonId, lesson.title,
                lesson.subtitle, lesson.audioUrl), isBookmarked, 10);
    }

    /**
     * Joins the sentence words with single spaces and puts hintText in place of the hidden word.
     * For ["How","are","you?"] with index 2 and hint "y__?", this gives "How are y__?". buildHint
     * must run first, or a stale or empty hint is shown.
     */
    private String buildSentence() {
        String out = "";
        for (int i = 0; i < sentenceWords.size(); i++) {
            if (i != currentWordIndex) {
                out = out + sentenceWords.get(i) + " ";
            } else {
                out = out + hintText + " ";
            }
        }
        return out.trim();
    }

    /**
     * Rebuilt from scratch by buildHint. Callers empty it first because buildHint appends.
     */
    private String hintText;

    /**
     * Rebuilds the hint for the chosen word. The marks ? . , ! ; stay in place, typed letters fill
     * the other positions in order, and untyped positions show "_". For "you?" with "y" typed,
     * this gives "y__?"; for "U.S." with "US" typed, "U.S.".
     */
    private void buildHint() {
        hintText = "";
        // The letter index moves separately from the character index, so punctuation positions
        // never use up a typed letter.
        int letter = 0;
        for (int i = 0; i < sentenceWords.get(currentWordIndex).length(); i++) {
            if (String.valueOf(sentenceWords.get(currentWordIndex).charAt(i))
                    .equalsIgnoreCase("?")
                    || String.valueOf(
                    sentenceWords.get(currentWordIndex).charAt(i))
                    .equalsIgnoreCase(".")
                    || String.valueOf(
                    sentenceWords.get(currentWordIndex).charAt(i))
                    .equalsIgnoreCase(",")
                    || String.valueOf(
                    sentenceWords.get(currentWordIndex).charAt(i))
                    .equalsIgnoreCase("!")
                    || String.valueOf(
                    sentenceWords.get(currentWordIndex).charAt(i))
                    .equalsIgnoreCase(";")) {
                hintText += sentenceWords.get(currentWordIndex).charAt(i);
            } else if (letter >= typedLetters.length()) {
                hintText += "_";
            } else {
                hintText += typedLetters.charAt(letter++);
            }
        }
    }

    /**
     * Mirrors the stored bookmark state. onClick reads it to decide whether the next tap adds or
     * removes the bookmark.
     */
    private boolean bookmarked;

    /**
     * The database answers with a string. Only "1" counts as bookmarked, and any other value shows
     * the empty icon. onCreate calls this only for list type 0.
     */
    private void updateBookmarkIcon() {
        String value = EnglishSpeakingUtils.newsDb.isBookmarked(
                lesson.id, 10);
        if (value.equalsIgnoreCase("1")) {
            bookmarked = true;
            bookmarkButton.setBackgroundResource(R.drawable.favorite);
        } else {
            bookmarked = false;
            bookmarkButton.setBackgroundResource(R.drawable.infavorite);
        }
    }

    /**
     * Prepares a network stream off the main thread, since MediaPlayer.prepare blocks until the
     * stream can play. It starts playback when done, and it is driven by prepareAudio and
     * cancelled from the loading dialog.
     */
    class PrepareAudioTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work. The dialog is cancellable, and
            // cancelling it cancels this task.
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // A task cancelled before it started skips the network work entirely.
                if (isCancelled()) return null;
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("User-Agent", "Mozilla/5.0");
                Uri audioUri = Uri.parse(urls[0]);
                // Set the stream source with custom request headers via reflection
                Method method = player
                        .getClass()
                        .getMethod(
                                "setDataSource",
                                new Class[]{Context.class, Uri.class,
                                        Map.class});
                method.invoke(player, ConversationDetailVC.this, audioUri,
                        headerMap);
                // Blocks until enough of the stream is buffered. This blocking is why the whole
                // preparation runs in doInBackground.
                player.prepare();
            } catch (Exception e) {
                loadingDialog.dismiss();
                resetPlayer();
                // A failed prepare ends like a cancel: onCancelled runs instead of onPostExecute.
                cancel(false);
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            loadingDialog.dismiss();
            audioPrepared = true;
            startAudio();
        }

        /**
         * Runs instead of onPostExecute when the loading dialog is cancelled or the stream fails
         * to prepare. Flipping paused back undoes the toggle made by togglePlay, so the next tap
         * tries to play again. The player is replaced because it may have been left mid-prepare.
         */
        @Override
        protected void onCancelled() {
            loadingDialog.dismiss();
            audioPrepared = false;
            paused = !paused;
            resetPlayer();
        }
    }

    /**
     * Same location that audioFileExists checks and that downloadAudio writes to.
     */
    private String audioFilePath() {
        return getExternalFilesDir(null).getPath() + "/"
                + EnglishSpeakingUtils.americanEnglishKey + "/" + audioFileName;
    }

    /**
     * Held so the loading dialog's cancel listener can cancel whichever preparation is running.
     */
    private AsyncTask<String, String, String> prepareTask;

    /**
     * Downloads the lesson audio into the external files folder under audioFileName. It refuses
     * while an earlier download is still running or while there is no network. Any existing file
     * is deleted first, so a repeated download replaces it.
     */
    private void downloadAudio() {
        if (PRDownloader.getStatus(downloadId) == Status.RUNNING) {
            Toast.makeText(this, "File is downloading...", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (EnglishSpeakingUtils.isNetworkConnected(this) == false) {
            EnglishSpeakingUtils.showMessageDialog(this, "Network unavailable!");
            return;
        }
        deleteAudioFile();
        downloadProgress.setVisibility(View.VISIBLE);
        downloadId = PRDownloader.download(audioUrl,
                getExternalFilesDir(null).getPath() + "/"
                        + EnglishSpeakingUtils.americanEnglishKey,
                audioFileName).build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
            }
        }).setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
            }
        }).setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // Percentage done, computed in long arithmetic. For example, 512000 of 2048000
                // bytes gives 25.
                downloadProgress.setProgress((int) (progress.currentBytes * 100L / progress.totalBytes));
                // The bar becomes determinate once the first real byte counts arrive.
                downloadProgress.setIndeterminate(false);
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onError(com.downloader.Error error) {
                downloadProgress.setVisibility(View.INVISIBLE);
                EnglishSpeakingUtils.showMessageDialog(ConversationDetailVC.this,
                        "Error. Please download again.");
            }

            @Override
            public void onDownloadComplete() {
                Toast.makeText(ConversationDetailVC.this,
                        "Audio Downloaded Successfully.", Toast.LENGTH_SHORT)
                        .show();
                downloadProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Pairs the enabled state with a matching background, so a used letter looks and acts
     * disabled.
     */
    private void setLetterEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setBackgroundResource(enabled ? R.drawable.button0
                : R.drawable.button0_disabled);
    }

    /**
     * Same pairing for the quiz "next" buttons, which stay disabled until a correct answer.
     */
    private void setNavEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setBackgroundResource(enabled ? R.drawable.correctbutton
                : R.drawable.disablenavbutton);
    }

    /**
     * Asks before replacing an audio file that already exists. "Yes" goes through downloadAudio,
     * which deletes the old file, and "No" only closes the dialog. Any exception is shown to the
     * user as a message.
     */
    private void confirmDownload() {
        try {
            if (audioFileExists()) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                downloadAudio();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        R.style.MyAlertDialogStyle);
                builder.setMessage("Audio was downloaded. Download it again?")
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener).show();
            } else {
                downloadAudio();
            }
        } catch (Exception e) {
            EnglishSpeakingUtils.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Replaces the player with a fresh, looping one whenever a prepare fails or is cancelled. The
     * old player is released first.
     */
    private void resetPlayer() {
        if (player != null)
            player.release();
        player = new MediaPlayer();
        player.setLooping(true);
        // The stream type is set only while the shared ready flag is true. onCreate sets that
        // flag, so replacement players match the first one.
        if (EnglishSpeakingUtils.ready)
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Highlights one tab and resets the others. The indices 0 to 3 match the ViewFlipper children
     * that onClick shows. Cases 0 to 2 break so the second quiz tab is reset below, case 3 returns
     * after highlighting it, and any other index changes nothing.
     */
    private void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                transcriptTab.setBackgroundResource(R.drawable.transcript_button);
                vocabTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                break;
            case 1:
                transcriptTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                vocabTab.setBackgroundResource(R.drawable.transcript_button);
                quizTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                break;
            case 2:
                transcriptTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                vocabTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTab.setBackgroundResource(R.drawable.transcript_button);
                break;
            case 3:
                transcriptTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                vocabTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTab.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTab2.setBackgroundResource(R.drawable.transcript_button);
                return;
            default:
                return;
        }
        quizTab2.setBackgroundResource(R.drawable.transcript_button_unselected);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
                finish();
                break;
            case R.id.cmdQuiz_2:
                selectTab(3);
                contentFlipper.setDisplayedChild(3);
                break;
            case R.id.cmdQuiz:
                selectTab(2);
                contentFlipper.setDisplayedChild(2);
                break;
            case R.id.cmdTranscript:
                selectTab(0);
                contentFlipper.setDisplayedChild(0);
                break;
            case R.id.cmdVocabNotes:
                selectTab(1);
                contentFlipper.setDisplayedChild(1);
                break;
            case R.id.imgDownload:
                confirmDownload();
                break;
            case R.id.imgPlay:
                togglePlay();
                break;
            case R.id.btnBookmark: {
                // The lesson id comes from the "LessonID" extra, and the new state is the opposite
                // of the current flag.
                if (bookmarked)
                    setBookmark(
                            getIntent().getExtras().getInt(
                                    "LessonID"), false);
                else
                    setBookmark(
                            getIntent().getExtras().getInt(
                                    "LessonID"), true);
                break;
            }
            case R.id.btn_clear:
                // After a correct spelling the typed word is left as it is.
                if (sentenceCorrect)
                    break;
                // Feedback is shown only once every letter has been typed, so it only needs hiding
                // in that case.
                if (typedLetters.length() == targetWord.length()) {
                    hideSentenceInfo();
                }
                typedLetters = "";
                hintText = "";
                buildHint();
                sentenceView.setText(buildSentence());
                sentenceView.setTextColor(Color.rgb(57, 59, 59));
                // Re-enables every letter button, because each one was disabled when tapped.
                for (int i = 0; i < letterFlow.getChildCount(); i++) {
                    View child = letterFlow.getChildAt(i);
                    if (child instanceof Button) {
                        setLetterEnabled((Button) child, true);
                    }
                }
                break;
            case R.id.btn_clear_2: {
                // A correct ordering stays in place until the user moves to the next fragment.
                if (answerLocked) return;
                // Feedback appears only after the last source tile is used, so it is hidden only
                // then.
                if (allSourceTilesUsed()) {
                    hideWordInfo();
                }
                emptyAnswerView.setVisibility(View.VISIBLE);
                // Empties the answer row and rebuilds the full source row from wordChoices, which
                // puts every word back.
                answerFlow.removeAllViews();
                loadWordChoices();
                break;
            }
            case R.id.btn_next:
                nextSentence();
                break;
            case R.id.btn_next_2: {
                nextWord();
                break;
            }
            case R.id.btnDict: {
               showDictionary();
                break;
            }
        }
    }

    private void showDictionary() {
        // Opens the dictionary dialog with an empty string argument.
        new DictionaryDialog(this, "").show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both databases are opened first, because updateBookmarkIcon, setupLesson's callers and
        // the last-visit saves below all use newsDb.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_conversationdetail);
        EnglishSpeakingUtils.initTalkDb(this);
        EnglishSpeakingUtils.initNewsDb(this);
        isReady = true;
        // Must be measured before loadSentenceQuiz builds letter buttons, which size themselves
        // from it.
        screenInches = getScreenDiagonal();
        imageView = (ImageView) findViewById(R.id.imgImage);
        transcriptView = (TextView) findViewById(R.id.txtTranscript);
        vocabView = (TextView) findViewById(R.id.txtVocabularyNotes);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        playButton = (ImageButton) findViewById(R.id.imgPlay);
        downloadButton = (ImageButton) findViewById(R.id.imgDownload);
        transcriptTab = (Button) findViewById(R.id.cmdTranscript);
        vocabTab = (Button) findViewById(R.id.cmdVocabNotes);
        quizTab = (Button) findViewById(R.id.cmdQuiz);
        quizTab.setOnClickListener(this);
        quizTab2 = (Button) findViewById(R.id.cmdQuiz_2);
        quizTab2.setOnClickListener(this);
        contentFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
        downloadProgress = (ProgressBar) findViewById(R.id.progress);
        sentenceView = (TextView) findViewById(R.id.text_sentence);
        sentenceInfoView = (TextView) findViewById(R.id.text_info);

        letterFlow = (FlowLayout) findViewById(R.id.flowButtons);
        clearButton = (Button) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        wordInfoView = (TextView) findViewById(R.id.text_info_2);
        clearButton2 = (Button) findViewById(R.id.btn_clear_2);
        clearButton2.setOnClickListener(this);
        nextButton2 = (Button) findViewById(R.id.btn_next_2);
        nextButton2.setOnClickListener(this);
        answerFlow = (FlowLayout) findViewById(R.id.flowTarget);
        sourceFlow = (FlowLayout) findViewById(R.id.flowSource);
        wordInfoView = (TextView) findViewById(R.id.text_info_2);
        emptyAnswerView = (TextView) findViewById(R.id.textEmptyTarget);

        playButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        transcriptTab.setOnClickListener(this);
        vocabTab.setOnClickListener(this);

        bookmarkButton = (ImageButton) findViewById(R.id.btnBookmark);
        bookmarkButton.setOnClickListener(this);

        // Only list type 0 shows the bookmark button. Other types hide it and set its width to
        // zero so the layout closes the gap.
        if (getIntent().getExtras().getInt("list_type") == 0) {
            updateBookmarkIcon();
        } else {
            bookmarkButton.setVisibility(View.INVISIBLE);
            bookmarkButton.getLayoutParams().width = 0;
        }

        findViewById(R.id.btnDict).setOnClickListener(this);
        findViewById(R.id.relBack).setOnClickListener(this);

        downloadButton.setVisibility(View.VISIBLE);

        audioPrepared = false;
        // Set before the player is built, so the first player gets the music stream type like the
        // replacements from resetPlayer and ensurePlayer.
        EnglishSpeakingUtils.ready = true;
        player = new MediaPlayer();
        player.setLooping(true);
        if (EnglishSpeakingUtils.ready)
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Needs the views and the player above, and it fills lesson, audioUrl and the quiz lists
        // that the code below reads.
        setupLesson();

        selectTab(0);

        // Quizzes are loaded only for list types 1 to 3, the only types for which setupLesson
        // fills the sentence and word lists.
        if (getIntent().getExtras().getInt("list_type") == 1
                || getIntent().getExtras().getInt("list_type") == 2
                || getIntent().getExtras().getInt("list_type") == 3) {
            sentenceIndex = 0;
            loadSentenceQuiz();
            wordIndex = 0;
            loadWordQuiz();
        }

        loadingDialog = new ProgressDialog(this,
                R.style.StyledDialog);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading Audio. Please wait...");
        // Cancelling the dialog cancels the preparation with interruption, and
        // PrepareAudioTask.onCancelled then restores the player state.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (prepareTask != null)
                    prepareTask.cancel(true);
            }
        });

        // An existing download switches the download button to the delete icon.
        if (audioFileExists()) {
            downloadButton.setImageResource(R.drawable.delete);
        }

        // Each list type records the last-visited lesson under its own key, built from a prefix
        // plus the topic id or topic name. List type 0 also hides both quiz tabs, since it has no
        // quizzes.
        if (getIntent().getExtras().getInt("list_type") == 0) {
            EnglishSpeakingUtils.newsDb.saveConvoLastVisit(
                    "CONVO_1_" + lesson.topic, lesson.id);
            quizTab.setVisibility(View.GONE);
            quizTab2.setVisibility(View.GONE);
        } else if (getIntent().getExtras().getInt("list_type") == 1) {
            EnglishSpeakingUtils.newsDb.saveConvoLastVisit(
                    "EVERYDAY_CONVO_"
                            + getIntent().getExtras().getInt(
                            "topic_id"), lesson.id);
        } else if (getIntent().getExtras().getInt("list_type") == 2) {
            EnglishSpeakingUtils.newsDb.saveConvoLastVisit(
                    "SHORT_CONVO_"
                            + getIntent().getExtras().getString(
                            "topic"), lesson.id);
            EnglishSpeakingUtils.newsDb.saveShortConvoLastVisit(lesson.id);
        } else if (getIntent().getExtras().getInt("list_type") == 3) {
            EnglishSpeakingUtils.newsDb.saveConvoLastVisit(
                    "GRAMMAR_"
                            + getIntent().getExtras().getString(
                            "topic"), lesson.id);
            EnglishSpeakingUtils.newsDb.saveGrammarLastVisit(lesson.id);
        }

        // Only list type 1 loads vocabulary notes, so types 2 and 3 hide that tab.
        if (getIntent().getExtras().getInt("list_type") == 2
                || getIntent().getExtras().getInt("list_type") == 3) {
            vocabTab.setVisibility(View.GONE);
        }

        // Ads load only when getHideAds returns 0.
        if (EnglishSpeakingUtils.getHideAds(this) == 0) loadAd();
    }

    /**
     * Adds a banner to the ad container. It becomes visible when an ad loads and disappears when
     * loading fails.
     */
    private void loadAd() {
        try {
            LinearLayout adContainer = (LinearLayout) findViewById(R.id.adViewContainer);
            // Create the banner ad view.
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = EnglishSpeakingUtils
                    .getAdSize(this);
            // Start loading the ad.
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

    /**
     * For list types 1 to 3 it reads the transcript asset, builds the colored HTML transcript and
     * the two quiz lists, and loads the lesson image. It then prepares local audio if a downloaded
     * file exists.
     */
    private void setupLesson() {
        if (getIntent().getExtras().getInt("list_type") == 0) {
        } else if (getIntent().getExtras().getInt("list_type") == 1
                || getIntent().getExtras().getInt("list_type") == 2
                || getIntent().getExtras().getInt("list_type") == 3) {
            TextView txtNavTitle = (TextView) findViewById(R.id.txtNavTitle);
            txtNavTitle.setText(getIntent().getExtras().getString("title"));
            String content = EnglishSpeakingUtils.readAssetText(this,
                    getIntent().getExtras().getString("transcript_path"));
            // Each non-blank line is either "Speaker: text" or plain text. For "Anna: Hi there.
            // How are you today?", entry 1 is the whole text after the colon, and each fragment of
            // three or more words becomes an ordering item.
            String[] lines = content.split("\n");
            String html = "";
            int no = 0;
            int colorIndex = 0;
            Map<String, String> speakerColors = new HashMap<>();

            sentences = new ArrayList<>();
            words = new ArrayList<>();

            for (String line : lines) {
                if (line.trim().length() > 0) {
                    // The colon must come after at least one character, so a line that starts with
                    // a colon is kept as plain text.
                    if (line.indexOf(":") > 0) {
                        no++;
                        String right = line.substring(line.indexOf(":") + 1).trim();
                        sentences.add(new Sentence(no, right, "", ""));
                        ArrayList<String> parts = EnglishSpeakingUtils.splitSentences(right);
                        for (String part : parts) {
                            ArrayList<String> partWords = EnglishSpeakingUtils.splitWords(part);
                            // Fragments shorter than three words are skipped, so every ordering
                            // item has at least three tiles to arrange.
                            if (partWords.size() >= 3) {
                                words.add(new Sentence(no, part, "", ""));
                            }
                        }

                        // A speaker's color is fixed the first time the name appears, so every
                        // later line by the same speaker uses the same color.
                        if (!speakerColors.containsKey(line.substring(0, line.indexOf(":")))) {
                            String color = colorForIndex(colorIndex);
                            speakerColors.put(line.substring(0, line.indexOf(":")), color);
                            colorIndex++;
                        }
                        String st = "<b><font color='@color@'>"
                                + line.substring(0, line.indexOf(":"))
                                + "</font></b>";
                        st = st.replace("@color@", speakerColors.get(line.substring(0, line.indexOf(":"))));
                        // The colored speaker name is joined to the rest of the line starting at
                        // the colon. "Anna: Hi" becomes "<b><font color='#4B95FE'>Anna</font></b>:
                        // Hi" followed by two line breaks.
                        line = st + line.substring(line.indexOf(":"));
                        html += line;
                        html += "<br><br>";
                    } else {
                        html += line;
                        html += "<br><br>";
                    }
                }
            }

            transcriptView.setText(Html.fromHtml(html));

            if (getIntent().getExtras().getInt("list_type") == 1) {
                vocabView
                        .setText(EnglishSpeakingUtils
                                .readAssetText(
                                        this,
                                        getIntent()
                                                .getExtras()
                                                .getString(
                                                        "vocab_path")));
            }
            // Only the id and audio URL are filled in. The empty title and subtitle are what
            // setBookmark stores with the favourite.
            lesson = new Lesson(getIntent().getExtras().getInt(
                    "LessonID"), "", "", "", "");
            lesson.audioUrl = getIntent().getExtras().getString("audio_url");
            imageView.setVisibility(View.GONE);
            // download image

            GlideUrl request = new GlideUrl(imageBaseUrl + lesson.id + ".png",
                    new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0").build());
            Glide.with(this)
                    .load(request)
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageView.setVisibility(View.GONE);
                            // Returning false in both callbacks lets Glide go on to set the
                            // drawable or the error state itself.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            imageView.setBackgroundResource(0);
                            imageView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(imageView);
        }

        // The seek bar stays disabled until startAudio has set its max and listener.
        seekBar.setEnabled(false);
        // Audio setup
        audioUrl = lesson.audioUrl;
        audioFileName = EnglishSpeakingUtils.getFileName(audioUrl);
        String filePath = getExternalFilesDir(null).getPath() + "/"
                + EnglishSpeakingUtils.americanEnglishKey + "/" + audioFileName;
        File file = new File(filePath);
        // When the ready flag is false, a downloaded file is prepared right away and a load error
        // is ignored. Without a file, play is disabled.
        if (EnglishSpeakingUtils.ready == false) {
            if (file.exists() || file.isFile())
                try {
                    player.setDataSource(getExternalFilesDir(null).getPath()
                            + "/" + EnglishSpeakingUtils.americanEnglishKey + "/"
                            + audioFileName);
                    player.prepare();
                } catch (IOException e) {
                }
            else {
                playButton.setEnabled(false);
            }
        } else {
            boolean targetExists = audioFileExists();
            try {
                // With a download present, the player is loaded from the file now and sourceLoaded
                // stops togglePlay from loading it again. Without one, nothing is loaded here, and
                // streaming waits for the first play tap.
                if (targetExists) {
                    sourceLoaded = true;
                    player.setDataSource(audioFilePath());
                    player.prepare();
                } else {
                    prepareTask = new PrepareAudioTask();
                }
            } catch (Exception e) {
                // The file could not be prepared: togglePlay loads it again on a fresh player.
                sourceLoaded = false;
                resetPlayer();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress runnable stops reposting once the player is null. Release runs on a
        // background task, and any exception during teardown is ignored.
        try {
            this.seekBar = null;
            if (player != null) {
                if (player.isPlaying())
                    player.stop();
                new ReleasePlayerTask(player).execute();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of the first requested permission turns on the shared ads flag.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            EnglishSpeakingUtils.adsFlag = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seek bar updates resume only if audio is still playing. onStop removes the runnable
        // again.
        if (player != null && player.isPlaying()) {
            seekBar.setProgress((int) currentPosition);
            handler.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(progressUpdater);
    }

    private void togglePlay() {
        // Flipped first, so the rest of this method handles the new state. Any path that does not
        // return early ends in pausing.
        paused = !paused;
        if (EnglishSpeakingUtils.ready == false) {
            // Audio file downloaded, just play
            if (paused == false) {
                playButton.setImageResource(R.drawable.pause_blue);
                startAudio();
                return;
            }
        } else {
            if (!paused) {
                String path = audioFilePath();
                File file = new File(path);
                if (file.exists()) {
                    try {
                        // A MediaPlayer accepts only one data source. sourceLoaded stops a second
                        // setDataSource on a player that setupLesson already loaded from the file,
                        // and audioPrepared on one that already streamed the audio.
                        if (!sourceLoaded && !audioPrepared) {
                            sourceLoaded = true;
                            player.setDataSource(path);
                            player.prepare();
                        }
                        playButton.setImageResource(R.drawable.pause_blue);
                        startAudio();
                        return;
                    } catch (Exception e) {
                        // As after a failed stream: the next tap loads the file again on a fresh
                        // player.
                        sourceLoaded = false;
                        paused = true;
                        resetPlayer();
                        return;
                    }
                }
                // No local file, so the stream is prepared in the background. If it was already
                // prepared, prepareAudio just starts it.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                prepareAudio();
                return;
            }
        }

        playButton.setImageResource(R.drawable.play_blue);
        pauseAudio();
    }

    private void pauseAudio() {
        // Keeps the current position, so the next startAudio resumes from it.
        player.pause();
    }

    /**
     * Starts or resumes playback and keeps the seek bar in step with it. ensurePlayer covers the
     * case where the player was set to null.
     */
    private void startAudio() {
        playButton.setImageResource(R.drawable.pause_blue);
        ensurePlayer();
        player.start();
        duration = player.getDuration();
        currentPosition = player.getCurrentPosition();
        if (seekInitialized == 0) {
            seekBar.setMax((int) duration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress,
                                              boolean fromtouch) {
                    // Only drags by the user seek the player. The runnable's own setProgress calls
                    // report fromtouch as false, so they never cause a seek.
                    if (player != null && fromtouch) {
                        player.seekTo(progress);
                    }
                }
            });
            seekInitialized = 1;
        }
        seekBar.setEnabled(true);
        seekBar.setProgress((int) currentPosition);
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Releases a player off the main thread. It keeps its own reference because onDestroy sets the
     * activity field to null right after starting it.
     */
    private class ReleasePlayerTask extends AsyncTask<Void, Void, Void> {
        private MediaPlayer player;

        public ReleasePlayerTask(MediaPlayer player) {
            this.player = player;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (player != null) {
                player.release();
            }
            return null;
        }
    }

    /**
     * Builds a new task for each preparation, since an AsyncTask can run only once. Audio that is
     * already prepared starts directly.
     */
    private void prepareAudio() {
        if (audioPrepared == false) {
            prepareTask = new PrepareAudioTask();
            prepareTask.execute(audioUrl);
        } else {
            startAudio();
        }
    }

    /**
     * Clears the source row and adds one visible tile per word in wordChoices order, so every word
     * is available again.
     */
    private void loadWordChoices() {
        sourceFlow.removeAllViews();
        for (String w : wordChoices) {
            addTile(w, sourceFlow);
        }
    }

    private void deleteAudioFile() {
        String path = getExternalFilesDir(null).getPath() + "/"
                + EnglishSpeakingUtils.americanEnglishKey + "/" + audioFileName;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Diagonal in inches from pixel size and dpi. For example, 1080x1920 pixels at 480 dpi on both
     * axes gives 2.25 and 4 inches, and sqrt(5.0625+16) is about 4.59, which gets the small letter
     * buttons.
     */
    private double getScreenDiagonal() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        double xInches = (double) width / metrics.xdpi;
        double yInches = (double) height / metrics.ydpi;

        return Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
    }

    /**
     * Sets up the spelling quiz for the sentence at sentenceIndex and resets the typed letters,
     * hint, feedback and next button.
     */
    private void loadSentenceQuiz() {
        sentenceCorrect = false;
        setNavEnabled(nextButton, false);
        hideSentenceInfo();
        sentenceView.setText(sentences.get(sentenceIndex).text);
        sentenceView.setTextColor(Color.rgb(57, 59, 59));
        hintText = "";
        sentenceWords = EnglishSpeakingUtils.splitWords(sentences
                .get(sentenceIndex).text);

        int minLetters = (difficulty == 1) ? 3 : 2;
        int maxRetries = 10;
        int retryCount = 0;

        // Draws a random word up to 10 times until its stripped length reaches minLetters. If no
        // draw qualifies, the last one is kept even when it is shorter.
        do {
            currentWordIndex = EnglishSpeakingUtils.randomInt(0,
                    sentenceWords.size() - 1);
            targetWord = stripPunctuation(sentenceWords
                    .get(currentWordIndex));
            retryCount = retryCount + 1;
        } while (retryCount < maxRetries && targetWord.length() < minLetters);

        ArrayList<String> letters = new ArrayList<>();
        for (int i = 0; i < targetWord.length(); i++) {
            letters.add(String.valueOf(targetWord.charAt(i)));
        }
        // Each letter gets its own button, so repeated letters appear as separate buttons. "you?"
        // gives three buttons for y, o and u in random order.
        Collections.shuffle(letters);

        letterFlow.removeAllViews();
        for (int i = 0; i < letters.size(); i++) {
            addLetterButton(letters.get(i));
        }

        hintText = "";
        typedLetters = "";
        buildHint();
        sentenceView.setText(buildSentence());
    }

    /**
     * Resets the ordering quiz for the fragment at wordIndex: unlocks it, disables next, hides
     * feedback, and deals shuffled tiles into an empty answer row.
     */
    private void loadWordQuiz() {
        answerLocked = false;
        setNavEnabled(nextButton2, false);
        hideWordInfo();
        wordChoices = EnglishSpeakingUtils.splitWords(words.get(wordIndex).text);
        Collections.shuffle(wordChoices);

        answerFlow.removeAllViews();
        emptyAnswerView.setVisibility(View.VISIBLE);
        loadWordChoices();
    }

    /**
     * Only a correct result enables the next button. After a wrong one the user must clear and try
     * again.
     */
    private void showSentenceFeedback(Boolean result) {
        sentenceInfoView.setVisibility(View.VISIBLE);
        if (result) {
            sentenceInfoView.setTextColor(Color.rgb(13, 113, 1));
            sentenceInfoView.setText("CORRECT");
            setNavEnabled(nextButton, true);
            sentenceView.setTextColor(Color.rgb(28, 140, 48));
            showSentenceInfo();
        } else {
            sentenceInfoView.setTextColor(Color.rgb(165, 1, 20));
            sentenceInfoView.setText("WRONG");
            sentenceView.setTextColor(Color.rgb(176, 0, 37));
            showSentenceInfo();
        }
    }

    /**
     * As for the spelling quiz, only a correct result enables the next button.
     */
    private void showWordFeedback(Boolean result) {
        wordInfoView.setVisibility(View.VISIBLE);
        if (result) {
            wordInfoView.setTextColor(Color.rgb(13, 113, 1));
            wordInfoView.setText("CORRECT");
            setNavEnabled(nextButton2, true);
            showWordInfo();
        } else {
            wordInfoView.setTextColor(Color.rgb(165, 1, 20));
            wordInfoView.setText("WRONG");
            showWordInfo();
        }
    }

    /**
     * Handles taps on tiles in the answer row, since addAnimatedTile wires
     * them here. It gives the tapped word back to the source row, then rebuilds the answer row
     * from the tiles still visible. Rebuilding without animation also clears any correct or wrong
     * backgrounds left from an earlier check.
     */
    private void onAnswerTileClicked(TextView tile) {
        if (answerLocked) return;
        if (wordInfoShown)
            hideWordInfo();
        String word = tile.getText().toString().trim();
        // The tapped tile's word is returned to the source row first, then the tile is hidden so
        // the scan below leaves it out of the rebuilt row.
        restoreSourceTile(word);
        tile.setVisibility(View.INVISIBLE);

        ArrayList<String> visibleWords = new ArrayList<>();
        for (int i = 0; i < answerFlow.getChildCount(); i++) {
            View child = answerFlow.getChildAt(i);
            if (child instanceof TextView) {
                int visible = child.getVisibility();
                if (visible == View.VISIBLE) {
                    visibleWords.add(((TextView) child).getText().toString().trim());
                }
            }
        }

        answerFlow.removeAllViews();
        for (String w : visibleWords) {
            addAnimatedTile(w, answerFlow, false);
        }

        // The placeholder text shows only while the answer row is empty.
        if (answerFlow.getChildCount() > 0)
            emptyAnswerView.setVisibility(View.INVISIBLE);
        else
            emptyAnswerView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the first hidden source tile whose text matches, ignoring case, visible again. Only
     * one tile is restored per call, so a word that appears twice comes back one tile at a time.
     */
    private void restoreSourceTile(String word) {
        for (int i = 0; i < sourceFlow.getChildCount(); i++) {
            View child = sourceFlow.getChildAt(i);
            if (child instanceof TextView) {
                String childText = ((TextView) child).getText().toString()
                        .trim();
                if (childText.equalsIgnoreCase(word.trim())) {
                    int visible = child.getVisibility();
                    if (visible == View.INVISIBLE) {
                        child.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes all five marks wherever they appear, so "U.S." becomes "US". These are the same
     * marks buildHint keeps in place.
     */
    private String stripPunctuation(String s) {
        String tmp = s.replace("?", "");
        tmp = tmp.replace(".", "");
        tmp = tmp.replace(",", "");
        tmp = tmp.replace("!", "");
        tmp = tmp.replace(";", "");
        return tmp;
    }

    private void onLetterClicked(Button button) {
        // Each letter button can be used once until the quiz is cleared.
        setLetterEnabled(button, false);
        String letter = button.getText().toString();
        typedLetters += letter;
        buildHint();
        sentenceView.setText(buildSentence());
        // The answer is checked only when the typed count reaches the hidden word's length,
        // ignoring case. For target "you", typing "uoy" shows WRONG and needs a clear.
        if (typedLetters.length() == targetWord.length()) {
            Boolean correct = typedLetters.equalsIgnoreCase(targetWord);
            sentenceCorrect = correct;
            showSentenceFeedback(correct);
        } else {
            sentenceView.setTextColor(Color.rgb(57, 59, 59));
        }
    }

    private void onWordChoiceClicked(TextView tile) {
        if (answerLocked) return;
        String word = tile.getText().toString().trim();
        // The new tile is added before typedAnswer runs, so the answer read below already includes
        // this tap.
        addAnimatedTile(word, answerFlow, true);

        String answer = typedAnswer();
        ArrayList<String> correctWords = EnglishSpeakingUtils
                .splitWords(words.get(wordIndex).text);
        String correctAnswer = "";
        // The correct answer joins the fragment's words with no spaces, and typedAnswer joins the
        // tiles the same way. For example, "How are you" becomes "Howareyou".
        for (String w : correctWords) {
            correctAnswer += w.trim();
        }

        // Hidden before the check, so tapping the last source tile counts as using it.
        tile.setVisibility(View.INVISIBLE);
        if (allSourceTilesUsed()) {
            Boolean wordResult;
            if (answer.equalsIgnoreCase(correctAnswer)) {
                answerLocked = true;
                markTargetsCorrect();
                wordResult = true;
            } else {
                // A wrong answer stays unlocked, so the user can tap answer tiles back or clear.
                answerLocked = false;
                markTargetsWrong();
                wordResult = false;
            }
            showWordFeedback(wordResult);
        }

        if (answerFlow.getChildCount() > 0)
            emptyAnswerView.setVisibility(View.INVISIBLE);
        else
            emptyAnswerView.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the trimmed text of every answer tile in row order, which removes the padding added to
     * short words.
     */
    private String typedAnswer() {
        String seq = "";
        for (int i = 0; i < answerFlow.getChildCount(); i++) {
            View child = answerFlow.getChildAt(i);
            if (child instanceof TextView) {
                seq += ((TextView) child).getText().toString().trim();
            }
        }
        return seq;
    }

    /**
     * Colors only visible answer tiles as correct.
     */
    private void markTargetsCorrect() {
        for (int i = 0; i < answerFlow.getChildCount(); i++) {
            View child = answerFlow.getChildAt(i);
            if (child instanceof TextView) {
                if (child.getVisibility() == View.VISIBLE)
                    child.setBackgroundResource(R.drawable.button4);
            }
        }
    }

    /**
     * Colors every child of the answer row as wrong. A later tap rebuilds the row, which removes
     * these backgrounds.
     */
    private void markTargetsWrong() {
        for (int i = 0; i < answerFlow.getChildCount(); i++) {
            View child = answerFlow.getChildAt(i);
            child.setBackgroundResource(R.drawable.button3);
        }
    }

    /**
     * True when no source tile is visible, which includes a row with no tiles at all.
     */
    private Boolean allSourceTilesUsed() {
        for (int i = 0; i < sourceFlow.getChildCount(); i++) {
            View child = sourceFlow.getChildAt(i);
            if (child instanceof TextView) {
                if (child.getVisibility() == View.VISIBLE)
                    return false;
            }
        }
        return true;
    }

    /**
     * The caller sets the text and color first. This method only reveals the view with a 700 ms
     * roll-in.
     */
    private void showSentenceInfo() {
        sentenceInfoView.setVisibility(View.VISIBLE);
        YoYo.AnimationComposer anim = YoYo.with(Techniques.RollIn);
        anim.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0).duration(700).repeat(0).playOn(sentenceInfoView);
    }

    private void showWordInfo() {
        wordInfoView.setVisibility(View.VISIBLE);
        // Recorded so a tap on an answer tile knows it has feedback to hide.
        wordInfoShown = true;
        YoYo.AnimationComposer anim = YoYo.with(Techniques.RollIn);
        anim.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0).duration(700).repeat(0).playOn(wordInfoView);
    }

    /**
     * Rolls the label out over 400 ms and empties its text once the animation ends, so stale
     * feedback cannot reappear. It is also called when nothing is showing, for example on every
     * new sentence.
     */
    private void hideSentenceInfo() {
        YoYo.AnimationComposer anim = YoYo.with(Techniques.RollOut);
        anim.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0).duration(400).repeat(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                sentenceInfoView.setText("");
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(sentenceInfoView);
    }

    /**
     * Same as hideSentenceInfo for the ordering quiz label, and it also clears wordInfoShown.
     */
    private void hideWordInfo() {
        wordInfoShown = false;
        YoYo.AnimationComposer anim = YoYo.with(Techniques.RollOut);
        anim.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0).duration(400).repeat(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                wordInfoView.setText("");
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(wordInfoView);
    }

    private void nextSentence() {
        // Wraps to the first sentence after the last. With 5 sentences, index 4 moves to 5, which
        // resets to 0.
        ++sentenceIndex;
        if (sentenceIndex > sentences.size() - 1)
            sentenceIndex = 0;
        loadSentenceQuiz();
    }

    private void nextWord() {
        // Wraps to the first fragment after the last one, as nextSentence does.
        ++wordIndex;
        if (wordIndex > words.size() - 1)
            wordIndex = 0;
        loadWordQuiz();
    }

    /**
     * Creates a looping player only when none exists, set up the same way as in onCreate and
     * resetPlayer.
     */
    private void ensurePlayer() {
        if (player != null)
            return;
        player = new MediaPlayer();
        player.setLooping(true);
        if (EnglishSpeakingUtils.ready)
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
}
