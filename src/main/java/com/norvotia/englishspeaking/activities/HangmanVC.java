/*
 * Runs a hangman game over the words of one word set. onCreate reads the set id from the intent
 * extras, loads and shuffles that set's words, and shows the first masked word above a grid of
 * letter buttons. Each button press goes through guessLetter, which reveals matching positions or
 * counts a miss, and the round ends at ten misses or when the mask equals the word. The next
 * button shows a loaded interstitial ad, whose callbacks then start the next round, or starts the
 * round at once. Best scores are stored per word set in shared preferences, and after a win the
 * word's audio can be streamed from a URL.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;

import app.database.EnglishSpeakingUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Also serves as the click listener for the back area, the next button and the play-sound button;
 * each letter button gets its own listener instead.
 */
public class HangmanVC extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener
{
    /**
     * Words of the current set in shuffled order; wordIndex points into this list, and the list is
     * reshuffled once every word has been shown.
     */
    private ArrayList<String> words;
    /**
     * Same length as the trimmed current word, with '_' for each hidden position and the word's
     * own character for each revealed one; guessLetter compares it with the word to detect a win.
     */
    private String maskedWord;

    private TextView scoreText;
    private TextView answerText;
    private TextView bestScoreText;

    private Button nextButton;
    private RelativeLayout wordLayout;
    private ImageView hangmanImage;
    private ImageView doneImage;
    private ImageButton playSoundButton;

    private FlowLayout flowButtons;
    private MediaPlayer mediaPlayer;

    /**
     * Index of the word on screen; it is -1 before the first word, and loadNextWord increments it
     * before reading the list.
     */
    private int wordIndex;
    /**
     * Word set id from the launching intent, used both to query the words and as part of the
     * stored best-score key.
     */
    private int wordSet;
    /**
     * Words solved in a row; it carries over after a win and is cleared by startNextRound only
     * after a lost round.
     */
    private int score;

    /**
     * Misses in the current round, from 0 to 10; the count selects the hangman image, and 10 ends
     * the round as lost.
     */
    private int wrongGuesses = 0;

    /**
     * True while a word audio stream is being prepared or played, so repeated presses do not start
     * a second stream.
     */
    private boolean soundLoading = false;
    private int bestScore = 0;

    /**
     * Diagonal screen size from computeScreenInches, used to choose a smaller letter button size
     * on small screens.
     */
    private double screenInches;


    /**
     * Pool of filler letters for the button grid; a local list of the same name in loadNextWord
     * shadows this field, so there it is reached as this.alphabet.
     */
    private final String[] alphabet = {"A",  "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K",  "L",
            "M", "N", "O", "P",  "Q", "R", "S",
            "T", "U","V",  "W", "X", "Y", "Z"
    };

    /**
     * Loaded ad waiting to be shown, or null; the load callback sets it and every full-screen
     * callback clears it.
     */
    private InterstitialAd interstitialAd;


    /**
     * wrongGuesses is checked here before loadNextWord resets it to 0, so the result of the round
     * just played still decides whether the score is cleared.
     */
    private void startNextRound()
    {
        // After a lost game the score starts over
        if (wrongGuesses >= 10)
        {
            score = 0;
            scoreText.setText(String.valueOf(0));
        }

        loadNextWord();
    }

    private void shuffleWords()
    {
        // onCreate initialises the words database before it calls this method.
        words = EnglishSpeakingUtils.wordsDb.getMp3Words(wordSet);
        Collections.shuffle(words);
    }


    /**
     * Resets the board, advances wordIndex and rebuilds the letter buttons. With an empty word
     * list the wrap check sets wordIndex to -1, the second check then fails, and nothing on screen
     * changes.
     */
    private void loadNextWord()
    {
        // If all words have been shown, start over
        if (wordIndex >= words.size() - 1)
        {
            // Set to -1 so the increment below lands on index 0. Example: with 5 words, once index
            // 4 has been shown, 4 >= 4 triggers the wrap.
            wordIndex = -1;

            // Reshuffle the words to show a different random order
            Collections.shuffle(words);
        }


        // After a wrap this fails only for an empty list, where wordIndex and size - 1 are both
        // -1.
        if (wordIndex < words.size() - 1)
        {
            // Reset
            nextButton.setVisibility(View.INVISIBLE);
            scoreText.setText(String.valueOf(score));
            wordLayout.setBackgroundColor(getResources().getColor(R.color.hangman_normal));
            wrongGuesses = 0;
            updateHangmanImage();

            hangmanImage.setVisibility(View.VISIBLE);
            doneImage.setVisibility(View.INVISIBLE);
            playSoundButton.setVisibility(View.INVISIBLE);

            // Reloaded each round from preferences for this word set, so the label matches the
            // stored value.
            loadBestScore();
            updateBestScoreText();


            // Show next word
            wordIndex ++;

            // This upper-cased copy only builds the mask and the buttons; guessLetter and the win
            // check read the list entry again in its own case.
            String word = words.get(wordIndex).trim().toUpperCase();
            maskedWord = createMask(word, null);
            answerText.setText(formatAnswer(maskedWord));


            // Build letter buttons
            ArrayList<String> alphabet = new ArrayList<String>();

            // Force the letters of the word to be included
            for (int i = 0; i < word.length(); i++)
            {
                // Every distinct character of the word gets a button, including a space or hyphen
                // if the word has one, so every position can be revealed.
                String strLetter = String.valueOf(word.charAt(i));

                if (!alphabet.contains(strLetter))
                {
                    alphabet.add(strLetter);
                }

            }

            // Ensure there are at least 20 different letter buttons
            int minButtons = 20;
            // Example: CAT has 3 distinct letters, so 17 letters not in the word are drawn from
            // the shuffled A to Z pool, giving 20 buttons. A word with 20 or more distinct
            // characters gets no filler.
            if (alphabet.size() < minButtons)
            {
                int addedLetters = 0;
                int index = 0;
                int buttonsNeeded = minButtons - alphabet.size();


                ArrayList<String> difference = new ArrayList<>(Arrays.asList(this.alphabet));
                Collections.shuffle(difference);

                // Letters already on a button are skipped without being counted, and the index
                // bound ends the scan at the end of the 26-letter pool.
                while (addedLetters < buttonsNeeded && index < difference.size())
                {
                    if (!alphabet.contains(difference.get(index)))
                    {
                        alphabet.add(difference.get(index));
                        addedLetters ++;
                    }

                    index ++;
                }

            }

            // Shuffled so the word's own letters are mixed among the filler instead of appearing
            // first.
            Collections.shuffle(alphabet);


            // Use flowlayout
            flowButtons.removeAllViews();

            for (int i = 0; i < alphabet.size(); i++)
            {
                addLetterButton(alphabet.get(i));
            }

        }

    }

    /**
     * Builds a square button whose side is the pixel size of 30sp plus 50 px, or plus 26 px on
     * screens of 4.7 inches or less. For example, if spToPx(30) gives 90, the sides are 140 or 116
     * px. The 10 px top and left margins space the buttons in the flow layout.
     */
    private void addLetterButton(String item)
    {
        int btnWidth = 50;
        if (screenInches <= 4.7f)
            btnWidth = 26;

        Button btnItem = new Button(this);
        btnItem.setText(item.toUpperCase());
        btnItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        btnItem.setTextColor(Color.rgb(52, 53, 54));

        btnItem.setPadding(0,0,0,0);
        btnItem.setBackgroundResource(R.drawable.button0);

        // In order to wrap the text contents, depending on size
        int newWidth = EnglishSpeakingUtils.spToPx(30, this) + btnWidth;
        int newHeight = newWidth;
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(newWidth, newHeight);
        params.setMargins(10, 10, 0, 0);
        btnItem.setLayoutParams(params);

        btnItem.setGravity(Gravity.CENTER);

        btnItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // guessLetter disables the pressed button, so each letter can be tried only once
                // per round.
                guessLetter((Button) view);
            }
        });

        flowButtons.addView(btnItem);
    }

    /**
     * Takes the pressed letter, writes it into every matching position of the mask or counts a
     * miss, then checks for a loss and for a win.
     */
    private void guessLetter(Button button)
    {
        // If the game has not ended yet
        if (wrongGuesses == 10 || !maskedWord.contains("_"))
            return;

        // Disabled before matching, so a miss also takes the letter out of play.
        setButtonEnabled(button, false);

        // Read in its stored case, so revealed positions hold the word's own characters;
        // formatAnswer upper-cases them for display.
        String currentword = words.get(wordIndex).trim();
        String selectedLetter = button.getText().toString();

        boolean revealedLetter;

        // reveal the selected letter if appropriate

        StringBuilder builder = new StringBuilder(maskedWord);

        revealedLetter = false;
        for (int i = 0; i < currentword.length(); i++)
        {
            String strLetter = String.valueOf(currentword.charAt(i));

            // The comparison ignores case because button text is upper-case while the stored word
            // may not be.
            if (strLetter.equalsIgnoreCase(selectedLetter))
            {
                // Mask and word positions line up because the mask holds one underscore per
                // character of this same trimmed word.
                builder.setCharAt(i, currentword.charAt(i));
                revealedLetter = true;
            }

        }

        if (revealedLetter)
        {
            maskedWord = builder.toString();
        }
        else
        {
            // Only a miss changes the image; a hit leaves wrongGuesses unchanged.
            wrongGuesses ++;
            updateHangmanImage();
        }


        answerText.setText(formatAnswer(maskedWord));


        // If last wrong guess
        if (wrongGuesses == 10)
        {
            // At ten misses the round is lost: the check at the top of guessLetter now ignores
            // presses, and the next round started by the button clears the score.
            wordLayout.setBackgroundColor(getResources().getColor(R.color.hangman_fail));
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("REPLAY");
        }

        // If finished
        if (maskedWord.trim().equalsIgnoreCase(words.get(wordIndex).trim()))
        {
            // The whole mask is compared with the word, ignoring case, and they are equal once
            // every position is revealed.
            wordLayout.setBackgroundColor(getResources().getColor(R.color.hangman_correct));
            score += 1;
            scoreText.setText(String.valueOf(score));
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("CONTINUE");

            hangmanImage.setVisibility(View.INVISIBLE);
            doneImage.setVisibility(View.VISIBLE);
            playSoundButton.setVisibility(View.VISIBLE);
            playSound(R.raw.coinpickup);

            // Save high score
            if (score > bestScore)
            {
                // saveBestScore repeats the score > bestScore check and updates bestScore before
                // the label is refreshed, so the label shows the new record.
                saveBestScore();
                updateBestScoreText();
            }

        }

    }

    private void setButtonEnabled(Button button, boolean enabled)
    {
        button.setEnabled(enabled);
        // The background drawable is swapped as well, so the disabled state can be seen.
        button.setBackgroundResource(enabled ? R.drawable.button0 : R.drawable.button0_disabled);
    }

    private void updateBestScoreText()
    {
        if (bestScoreText != null)
        {
            String strScore = String.valueOf(bestScore);
            bestScoreText.setText(strScore);
        }
    }

    private void loadBestScore()
    {
        SharedPreferences shared = getSharedPreferences("hangman", Context.MODE_PRIVATE);
        // Key includes wordSet, so each set keeps its own record; 0 is returned when none is
        // stored.
        bestScore = shared.getInt("hangman_bestscore_" + wordSet, 0);
    }


    private void saveBestScore()
    {
        if (score > bestScore)
        {
            bestScore = score;

            SharedPreferences shared = getSharedPreferences("hangman", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();

            editor.putInt("hangman_bestscore_" + wordSet, score);
            // commit writes synchronously, so the record is saved before the method returns.
            editor.commit();
        }

    }

    /**
     * Maps 0 misses to no image and 1 to 10 misses to one drawable each; any other count leaves
     * the current image in place.
     */
    private void updateHangmanImage()
    {
        if (wrongGuesses == 0)
        {
            hangmanImage.setBackgroundResource(0);
        }
        else if (wrongGuesses == 1)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_01);
        }
        else if (wrongGuesses == 2)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_02);
        }
        else if (wrongGuesses == 3)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_03);
        }
        else if (wrongGuesses == 4)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_04);
        }
        else if (wrongGuesses == 5)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_05);
        }
        else if (wrongGuesses == 6)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_06);
        }
        else if (wrongGuesses == 7)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_07);
        }
        else if (wrongGuesses == 8)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_08);
        }

        else if (wrongGuesses == 9)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_09);
        }

        else if (wrongGuesses == 10)
        {
            hangmanImage.setBackgroundResource(R.drawable.hangman_10);
        }

    }


    /**
     * Returns one underscore per character of word; for example, a 4-character word gives four
     * underscores.
     */
    private String createMask(String word, int[] indices)
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < word.length(); i++)
        {
            builder.append("_");
        }

        return builder.toString();
    }

    /**
     * Divides pixels by dots per inch on each axis, then takes the diagonal. Example: 1080 x 1920
     * px at 440 dpi gives 2.45 by 4.36 inches, about 5.0 inches, so the larger button size is
     * used.
     */
    private double computeScreenInches()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float dpiX = dm.xdpi;
        float dpiY = dm.ydpi;
        double widthInches = (double) widthPixels / dpiX;
        double heightInches = (double) heightPixels / dpiY;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        return diagonalInches;
    }

    /**
     * Example: C_T becomes C _ T; the trim drops the space added after the last character.
     */
    private String formatAnswer(String word)
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < word.length(); i++)
        {
            builder.append(String.valueOf(word.charAt(i)) + " ");
        }

        String text = builder.toString().trim().toUpperCase();
        return text;
    }

    /**
     * Each call creates its own player that releases itself when playback ends, separate from the
     * mediaPlayer field used for word audio.
     */
    private void playSound(int rawId)
    {
        MediaPlayer player = MediaPlayer.create(this, rawId);
        player.start();


        // Release the player once playback has completed
        player.setOnCompletionListener(p ->
        {
           player.release();
        });

    }


    /**
     * After the ad, the round advances in onAdDismissedFullScreenContent(), or at once in
     * onAdFailedToShowFullScreenContent(). In every callback the ad is cleared, and the next press
     * of the button finds no ad and advances directly.
     */
    private void showInterstitialAd()
    {
        if (interstitialAd != null)
        {
            // Set the full screen content callbacks
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {

                @Override
                public void onAdDismissedFullScreenContent()
                {
                    // Cleared before the reload, so only the load callback can set the next ad.
                    interstitialAd = null;

                    // Once viewed, reload the ad so the next time it can be shown immediately
                    loadInterstitialAd();

                    startNextRound();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    // Ad failed to show
                    interstitialAd = null;
                    startNextRound();
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    // Ad showed => clear it so that it won't be shown again
                    interstitialAd = null;
                }

            });

            // When no ad is loaded nothing happens here, so onClick checks interstitialAd first
            // and starts the round itself.
            interstitialAd.show(this);
        }

    }

    /**
     * Any exception here is swallowed and leaves interstitialAd as it was, so the game simply runs
     * without an ad.
     */
    private void loadInterstitialAd()
    {
        try
        {
            String adUnitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

            final AdRequest adRequest = new AdRequest.Builder().build();

            // Loading completes asynchronously; until onAdLoaded runs, the next button starts
            // rounds directly.
            InterstitialAd.load(this, adUnitID, adRequest, new InterstitialAdLoadCallback()
            {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    interstitialAd = null;
                }


                @Override
                public void onAdLoaded(InterstitialAd ad)
                {
                    interstitialAd = ad;
                }

            });

        }

        catch (Exception ex)
        {

        }

    }


    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.avc_hangman);



        // Get the word set from whence the activity was launched.
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing extra selects word set 0.
        wordSet = extras.getInt("wordset");

        // Init database
        EnglishSpeakingUtils.initWordsDb(this);

        View btnBack = findViewById(R.id.relBack);
        // The activity's own onClick handles this view, the next button and the play-sound button
        // by their ids.
        btnBack.setOnClickListener(this);


        // Device screen size in inches
        screenInches = computeScreenInches();

        scoreText = (TextView) findViewById(R.id.txtScore);
        flowButtons = (FlowLayout) findViewById(R.id.flowButtons);
        answerText = (TextView) findViewById(R.id.txtAnswer);
        nextButton = (Button) findViewById(R.id.btnNext);
        wordLayout = (RelativeLayout) findViewById(R.id.relWord);
        hangmanImage = (ImageView) findViewById(R.id.imgMan);
        doneImage = (ImageView) findViewById(R.id.imgDone);
        playSoundButton = (ImageButton) findViewById(R.id.imgPlaySound);
        bestScoreText = (TextView) findViewById(R.id.txtBestScore);



        nextButton.setOnClickListener(this);
        playSoundButton.setOnClickListener(this);



        // Set to -1 so the first loadNextWord moves to index 0.
        wordIndex = -1;
        score = 0;

        // Must follow the view lookups and the screen size calculation, because the first word
        // sets up those views and sizes its buttons from screenInches.
        shuffleWords();
        loadNextWord();



        // interstitial ad
        if (EnglishSpeakingUtils.getHideAds(this) == 0)
        {
            // Loaded only when ads are not hidden; without a loaded ad, the next button always
            // starts the round directly.
            loadInterstitialAd();
        }



    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The word's stream may still be loading or playing.
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.relBack:
            {
                finish();
                break;
            }

            case R.id.imgPlaySound:
            {
                // The lower-cased word plus .mp3 names the remote file, which buildSoundUrl places
                // in a folder named after its first character.
                String root = words.get(wordIndex).trim().toLowerCase();
                String url = buildSoundUrl(root + ".mp3");

                playWordAudio(url);
                break;
            }

            case R.id.btnNext:
            {
                // With a loaded ad, the round starts from the ad callbacks instead of here, so it
                // does not start twice.
                if (interstitialAd != null)
                {
                    showInterstitialAd();
                }
                else
                {
                    startNextRound();
                }
                break;
            }

        }

    }

    private String buildSoundUrl(String soundFileName)
    {
        // Example: apple.mp3 becomes the server base followed by a/apple.mp3.
        char ch = soundFileName.charAt(0);
        String server = "https://audio.example/enwords/";
        String url = server + ch + "/" + soundFileName;

        return url;
    }

    /**
     * Streams a word's audio asynchronously: it sets the data source with a User-Agent header,
     * prepares the stream in the background and starts playback in onPrepared. The completion and
     * error listeners release the player.
     */
    public void playWordAudio(String soundUrl)
    {
        try
        {
            if(!EnglishSpeakingUtils.isNetworkConnected(this))
            {
                EnglishSpeakingUtils.showMessageDialog(this, "Internet unavailable.");
                return;
            }

            if (soundLoading)
                return;

            // Set before any step that can fail; the completion listener, the error listener and
            // the catch block each reset it.
            soundLoading = true;

            // A new player for each request; the field keeps the latest one so onDestroy can
            // release it.
            mediaPlayer = new MediaPlayer();

            //Headers
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0");
            Uri uri = Uri.parse(soundUrl);

            // Set the data source with request headers through reflection
            Method method = mediaPlayer.getClass().getMethod("setDataSource", android.content.Context.class, Uri.class, Map.class);
            // Invokes the public setDataSource(Context, Uri, Map) overload by name; any failure
            // here reaches the catch block, which clears soundLoading.
            method.invoke(mediaPlayer, this, uri, headers);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    soundLoading = false;
                    mp.release();
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    mp.start();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    soundLoading = false;
                    mp.release();
                    return false;
                }
            });

            // Returns at once; playback begins in onPrepared once the stream is ready.
            mediaPlayer.prepareAsync();

        }

        catch (Exception ex)
        {
            soundLoading = false;
        }

    }


}
