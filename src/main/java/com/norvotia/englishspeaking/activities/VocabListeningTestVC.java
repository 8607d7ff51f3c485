/*
 * Runs a listening spelling game for one word set: a word's audio is streamed from the network,
 * and the player rebuilds the word by tapping letter buttons. onCreate reads the set number from
 * the intent, loads and shuffles the set's words, and calls nextWord. nextWord builds a padded,
 * shuffled grid of letters and plays the word. onLetterSelected appends letters and checks the
 * answer; a match scores a point and may store a new best score in SharedPreferences. The Next
 * button goes through an interstitial ad when one is loaded, and a separate path fetches the set's
 * zip through DownloadManager and unzips it on a background thread.
 */
package com.norvotia.englishspeaking.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.apmem.tools.layouts.FlowLayout;

public class VocabListeningTestVC extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
   private AdView adView;
   private InterstitialAd interstitialAd;
   private int wordSet;
   /**
    * Position in words of the word being asked. It is -1 before the first word and after a wrap,
    * so the increment in nextWord lands on 0.
    */
   private int wordIndex;
   private ArrayList<String> words;
   private Button nextButton;
   private TextView answerView;
   private ImageButton clearButton;
   private TextView scoreView;
   private int bestScore = 0;
   private int timeLeft = 10;
   private int currentScore = 0;
   private double screenSize;
   private FlowLayout flowButtons;
   private ImageButton listenButton;
   private MediaPlayer mediaPlayer;
   /**
    * Guards playAudioUrl and playListenAudio so only one network stream plays at a time. It is
    * cleared on completion, on error, or when setup throws.
    */
   private boolean isPlayingAudio = false;
   private TextView bestScoreView;
   /**
    * Set once the current word is spelled correctly; nextWord resets it.
    */
   private boolean answerCorrect = false;
   /**
    * Letter buttons in the order they were tapped, so removeLastLetter can re-enable the last one.
    * The list is emptied for each new word.
    */
   private ArrayList<Button> answerButtons;
   private String fileName;
   private String downloadUrl;
   private DownloadManager dm;
   /**
    * Id returned by DownloadManager.enqueue; the polling thread filters its query by it.
    */
   private long enqueue;
   private TextView downloadStatusView;
   /**
    * Written by the polling thread and read on the UI thread inside the runnable that thread
    * posts.
    */
   private int downloadProgress;
   /**
    * Pool that padding letters are drawn from, uniformly and with repeats allowed.
    */
   private final String[] alphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

   private void setupAdBanner() {
      // The AdView is created before anything that can throw, so the catch blocks can hide it. A
      // null field means construction failed and there is nothing to hide.
      try {
         LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.adViewContainer);
         this.adView = new AdView(this);
         this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
         this.adView.setAdListener(new AdListener() {
            public void onAdFailedToLoad(LoadAdError errorCode) {
               VocabListeningTestVC.this.adView.setVisibility(View.GONE);
            }

            public void onAdLoaded() {
               VocabListeningTestVC.this.adView.setVisibility(View.VISIBLE);
            }
         });
         this.adView.setVisibility(View.VISIBLE);
         adContainer.addView(this.adView);
         AdRequest adRequest = new AdRequest.Builder().build();
         AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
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

   private void shuffleWords() {
      // Replaces words with the set's list from wordsDb and shuffles it, so each session asks the
      // words in a different order.
      this.words = EnglishSpeakingUtils.wordsDb.getMp3Words(this.wordSet);
      Collections.shuffle(this.words);
   }

   private void playListenAudio() {
      // Replays the current word when a listen control is tapped, and returns at once while a
      // stream is still playing. Exceptions are swallowed, so a tap with no usable word does
      // nothing.
      try {
         if (this.isPlayingAudio) {
            return;
         }

         String audioUrl = this.buildAudioUrl(this.words.get(this.wordIndex).trim() + ".mp3");
         if (this.answerCorrect) {
            this.playAudioUrl(audioUrl, false);
         } else {
            this.playAudioUrl(audioUrl, true);
         }
      } catch (Exception e) {
      }

   }

   private void playSoundEffect(int resId) {
      // Each effect gets its own short-lived player, released in its completion listener. It plays
      // alongside the word stream held in mediaPlayer without replacing it.
      MediaPlayer mediaPlayer = MediaPlayer.create(this, resId);
      mediaPlayer.start();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         public void onCompletion(MediaPlayer mp) {
            mp.release();
         }
      });
   }

   private void deleteDownloadedFile() {
      // The path matches the download destination: the external files dir, videoPrefix plus the
      // intent's set number as a folder, then fileName.
      File file = new File(this.getExternalFilesDir(null), EnglishSpeakingUtils.videoPrefix + this.getIntent().getExtras().getInt("wordset") + "/" + this.fileName);
      if (file.exists()) {
         file.delete();
      }
   }

   private void updateBestScoreView() {
      if (this.bestScoreView != null) {
         this.bestScoreView.setText(String.valueOf(this.bestScore));
      }

   }

   /**
    * Every callback clears the stored ad, so one loaded ad is never shown twice. Only
    * onAdDismissedFullScreenContent reloads an ad; it and onAdFailedToShowFullScreenContent move to
    * the next word.
    */
   private void showInterstitialAd() {
      // The callback is attached before show so that dismissal or a failed show reaches nextWord.
      if (this.interstitialAd != null) {
         this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            public void onAdDismissedFullScreenContent() {
               VocabListeningTestVC.this.interstitialAd = null;
               VocabListeningTestVC.this.loadInterstitialAd();
               VocabListeningTestVC.this.nextWord();
            }

            public void onAdFailedToShowFullScreenContent(AdError adError) {
               VocabListeningTestVC.this.interstitialAd = null;
               VocabListeningTestVC.this.nextWord();
            }

            public void onAdShowedFullScreenContent() {
               VocabListeningTestVC.this.interstitialAd = null;
            }
         });
         this.interstitialAd.show(this);
      }

   }

   private void nextWord() {
      // At the last word (wordIndex == size - 1) the index returns to -1 and the list is
      // reshuffled, so the second check passes and the increment lands on index 0 of the new
      // order. With an empty list both checks fail on -1, and nothing is shown or played.
      if (this.wordIndex >= this.words.size() - 1) {
         this.wordIndex = -1;
         Collections.shuffle(this.words);
      }

      if (this.wordIndex < this.words.size() - 1) {
         this.answerView.setText("");
         this.timeLeft = 10;
         this.listenButton.setBackgroundResource(R.drawable.pronounce);
         this.answerView.setTextColor(Color.WHITE);
         this.clearButton.setBackgroundResource(R.drawable.places_ic_clear);
         this.clearButton.setEnabled(true);
         this.clearButton.setVisibility(View.INVISIBLE);
         this.nextButton.setText("CONTINUE");
         this.scoreView.setText(String.valueOf(this.currentScore));
         this.isPlayingAudio = false;
         this.answerCorrect = false;
         // The list is created on the first word and only cleared after that.
         if (this.answerButtons == null) {
            this.answerButtons = new ArrayList();
         } else {
            this.answerButtons.clear();
         }

         // The best score is read from preferences again for each word.
         this.loadBestScore();
         this.updateBestScoreView();
         ++this.wordIndex;
         String word = this.words.get(this.wordIndex).trim();
         ArrayList<String> letters = new ArrayList<>();

         for(int i = 0; i < word.length(); ++i) {
            letters.add(String.valueOf(word.charAt(i)));
         }

         // Pad the letters with random ones up to 16 buttons
         if (letters.size() < 16) {
            // Example: "apple" has 5 letters, so 11 random letters are added to make 16 buttons. A
            // word of 16 or more letters gets no padding, and its grid holds exactly its own
            // letters. Padding letters may repeat letters of the word.
            int paddingCount = 16 - letters.size();

            for(int i = 0; i < paddingCount; ++i) {
               int randomIndex = (new Random()).nextInt(this.alphabet.length);
               letters.add(this.alphabet[randomIndex]);
            }
         }

         // The shuffle mixes the word's letters in with the padding, so their order gives no hint.
         Collections.shuffle(letters);
         this.flowButtons.removeAllViews();

         for(int index = 0; index < letters.size(); ++index) {
            this.addLetterButton(letters.get(index));
         }

         // The new word plays as soon as its grid is shown.
         this.playAudioUrl(this.buildAudioUrl(this.words.get(this.wordIndex).trim() + ".mp3"), false);
      }

   }

   private void saveBestScore() {
      // Writes only when the current score beats the stored best. The key ends in wordSet, so each
      // set keeps its own best. commit writes synchronously before returning.
      if (this.currentScore > this.bestScore) {
         this.bestScore = this.currentScore;
         SharedPreferences sharedPref = this.getSharedPreferences("vocab_game", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sharedPref.edit();
         editor.putInt("vocab_game_listening_" + this.wordSet, this.currentScore);
         editor.commit();
      }

   }

   private void onLetterSelected(Button letterButton) {
      // Letters are appended only while the answer is shorter than 17 characters. Each tapped
      // button is disabled and recorded, so one button can't be used twice. Both sides are trimmed
      // and compared ignoring case, so upper-case button labels match lower-case words. On a match
      // every letter is locked and the score rises. If the answer reaches 17 characters without a
      // match, it turns red.
      if (this.answerView.getText().toString().length() < 17) {
         this.answerView.setText(this.answerView.getText().toString() + letterButton.getText().toString());
         this.answerButtons.add(letterButton);
         this.clearButton.setVisibility(View.VISIBLE);
         this.setButtonEnabled(letterButton, false);
         String answer = this.answerView.getText().toString().trim();
         String key = this.words.get(this.wordIndex).trim();
         if (answer.equalsIgnoreCase(key)) {
            this.answerView.setTextColor(Color.rgb(62, 233, 50));
            this.clearButton.setBackgroundResource(R.drawable.tick);
            this.clearButton.setEnabled(false);
            this.setLettersEnabled(false);
            this.nextButton.setVisibility(View.VISIBLE);
            ++this.currentScore;
            this.scoreView.setText(String.valueOf(this.currentScore));
            this.answerCorrect = true;
            this.listenButton.setEnabled(true);
            this.listenButton.setBackgroundResource(R.drawable.pronounce);
            this.playSoundEffect(R.raw.coinpickup);
            // currentScore was just incremented, so the best score is saved the moment the running
            // score passes it.
            if (this.currentScore > this.bestScore) {
               this.saveBestScore();
               this.updateBestScoreView();
            }
         } else if (this.answerView.getText().toString().length() >= 17) {
            this.answerView.setTextColor(Color.rgb(233, 61, 5));
         }
      }

   }

   private void addLetterButton(String letterStr) {
      // Buttons are square. Their side is what spToPx returns for 30sp plus 50 px, or plus 26 px
      // when computeScreenSize gives 4.7 inches or less.
      int sizeDelta = 50;
      if (this.screenSize <= 4.7F) {
         sizeDelta = 26;
      }

      Button letterButton = new Button(this);
      letterButton.setText(letterStr.toUpperCase());
      letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
      letterButton.setTextColor(Color.rgb(52, 53, 54));
      letterButton.setPadding(0, 0, 0, 0);
      letterButton.setBackgroundResource(R.drawable.button0);
      int spSize = EnglishSpeakingUtils.spToPx(30.0F, this);
      int buttonSize = spSize + sizeDelta;
      ViewGroup.MarginLayoutParams layoutParams = new FlowLayout.LayoutParams(buttonSize, buttonSize);
      // Left and top margins of 10 px space the buttons as FlowLayout wraps them into rows.
      layoutParams.setMargins(10, 10, 0, 0);
      letterButton.setLayoutParams(layoutParams);
      letterButton.setGravity(Gravity.CENTER);
      letterButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            VocabListeningTestVC.this.onLetterSelected((Button)view);
         }
      });
      this.flowButtons.addView(letterButton);
   }

   private void removeLastLetter() {
      // Undoes the last tap by dropping the final character and re-enabling the button at the end
      // of answerButtons, which keeps the text and the list in step. The clear button is hidden
      // once the answer is empty. If anything throws, every letter is re-enabled.
      try {
         if (this.answerView.getText().toString().length() <= 0) {
            return;
         }

         this.answerView.setText(this.answerView.getText().toString().substring(0, this.answerView.getText().toString().length() - 1));
         this.setButtonEnabled(this.answerButtons.get(this.answerButtons.size() - 1), true);
         this.answerButtons.remove(this.answerButtons.size() - 1);
         int answerLength = this.answerView.getText().toString().length();
         if (answerLength <= 0) {
            this.clearButton.setVisibility(View.INVISIBLE);
         }
      } catch (Exception e) {
         this.setLettersEnabled(true);
      }

   }

   private void downloadWordList() {
      // Without a network it only shows a message. Otherwise it scans DownloadManager's pending,
      // running and paused downloads for one whose file name, as EnglishSpeakingUtils.getFileName
      // reads it, matches fileName ignoring case. On a match it reports that the download is in
      // progress instead of queuing a second copy.
      try {
         if (EnglishSpeakingUtils.isNetworkConnected(this)) {
            DownloadManager.Query query = new DownloadManager.Query();
            // The status constants are bit flags, so OR-ing them matches a download in any of the
            // three states.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = this.dm.query(query);
            int remoteFileExists = 0;
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);

            // Check whether this file is already pending, running or paused
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
               // After a match the remaining rows are still walked but no longer compared.
               if (remoteFileExists == 0) {
                  String remoteFilename = EnglishSpeakingUtils.getFileName(cursor.getString(columnIndex));
                  if (this.fileName.equalsIgnoreCase(remoteFilename)) {
                     remoteFileExists = 1;
                  }
               }
            }

            cursor.close();
            if (remoteFileExists == 0) {
               // Any earlier copy of the archive is deleted first, so the new download doesn't sit
               // beside a stale file. A download still running keeps the file it is writing.
               this.deleteDownloadedFile();
               Uri uri = Uri.parse(this.downloadUrl);
               DownloadManager.Request request = new DownloadManager.Request(uri);
               // Wi-Fi or mobile data is allowed, but roaming is excluded by the next call.
               request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
               request.setAllowedOverRoaming(false);
               request.setTitle("English Vocabulary");
               request.setDescription("Downloading data");
               // This destination is the same path deleteDownloadedFile removes and the unzip step
               // reads.
               request.setDestinationInExternalFilesDir(this, null, EnglishSpeakingUtils.videoPrefix + this.getIntent().getExtras().getInt("wordset") + "/" + this.fileName);
               this.enqueue = this.dm.enqueue(request);
               (new Thread(new Runnable() {
                  public void run() {
                     boolean downloading = true;
                     // Polls this one download on a background thread. The loop ends when status
                     // is 8 (STATUS_SUCCESSFUL) or 16 (STATUS_FAILED), or when the download is
                     // gone (cancelled or removed).
                     while (downloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(VocabListeningTestVC.this.enqueue);
                        Cursor cursor = VocabListeningTestVC.this.dm.query(q);
                        if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
                           int downloaded_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                           int total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                           int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                           if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                              downloading = false;
                           }

                           // The guard avoids dividing by zero while the total size is not yet
                           // known.
                           if (total_bytes > 0) {
                              // Multiplying in long keeps large files from overflowing int: for
                              // 30,000,000 bytes, × 100 is past Integer.MAX_VALUE. Example:
                              // 512,000 of 2,048,000 bytes gives 25.
                              VocabListeningTestVC.this.downloadProgress = (int)((long)downloaded_bytes * 100L / (long)total_bytes);
                              // Views may only be changed on the UI thread, so the text update is
                              // posted there.
                              VocabListeningTestVC.this.runOnUiThread(new Runnable() {
                                 public void run() {
                                    VocabListeningTestVC.this.downloadStatusView.setText("Downloading... " + String.valueOf(VocabListeningTestVC.this.downloadProgress) + "%");
                                    if (VocabListeningTestVC.this.downloadProgress >= 100) {
                                       VocabListeningTestVC.this.downloadStatusView.setText("Saving files... Do NOT quit the app.");
                                    }

                                 }
                              });
                           }
                        } else {
                           // No row means the download no longer exists, so polling stops.
                           downloading = false;
                        }

                        cursor.close();
                     }

                     // The zip holds the set's mp3 files: they go into the set's folder, where the
                     // "already downloaded" check looks for them.
                     EnglishSpeakingUtils.unzipToExternal(VocabListeningTestVC.this, EnglishSpeakingUtils.videoPrefix + VocabListeningTestVC.this.wordSet + "/" + VocabListeningTestVC.this.fileName, EnglishSpeakingUtils.videoPrefix + VocabListeningTestVC.this.wordSet);
                  }
               })).start();
            } else {
               EnglishSpeakingUtils.showMessageDialog(this, "The data is being downloaded.");
            }
         } else {
            EnglishSpeakingUtils.showMessageDialog(this, "Network unavailable!");
         }
      } catch (Exception e) {
         EnglishSpeakingUtils.showMessageDialog(this, "Error. Please download again.");
      }

   }

   private void setLettersEnabled(boolean enabled) {
      // Only Button children are changed; other views in flowButtons are skipped.
      for(int i = 0; i < this.flowButtons.getChildCount(); ++i) {
         View btn = this.flowButtons.getChildAt(i);
         if (btn instanceof Button) {
            this.setButtonEnabled((Button)btn, enabled);
         }
      }

   }

   private void setButtonEnabled(Button btn, boolean enabled) {
      // The background follows the enabled state, so used letters look different from free ones.
      btn.setEnabled(enabled);
      if (enabled) {
         btn.setBackgroundResource(R.drawable.button0);
      } else {
         btn.setBackgroundResource(R.drawable.button0_disabled);
      }

   }

   private String buildAudioUrl(String audioFile) {
      // The first character of the file name becomes a folder: "apple.mp3" gives .../a/apple.mp3,
      // keeping the case as passed.
      return "https://media.example/enwords/" + audioFile.charAt(0) + "/" + audioFile;
   }

   private void loadBestScore() {
      SharedPreferences sharedPref = this.getSharedPreferences("vocab_game", Context.MODE_PRIVATE);
      // A set with no stored score reads as 0.
      this.bestScore = sharedPref.getInt("vocab_game_listening_" + this.wordSet, 0);
   }

   // Screen diagonal in inches
   private double computeScreenSize() {
      // Example: 1080 × 1920 px at 440 dpi on both axes is 2.45 × 4.36 inches, a diagonal near
      // 5.0, so letter buttons use the 50 px margin.
      DisplayMetrics dm = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(dm);
      double x = (double)dm.widthPixels / dm.xdpi;
      double y = (double)dm.heightPixels / dm.ydpi;
      double diagonalInches = Math.sqrt(Math.pow(x, 2.0D) + Math.pow(y, 2.0D));
      return diagonalInches;
   }

   private void loadInterstitialAd() {
      // Loading is asynchronous; the field is filled later by a callback. It runs from onCreate
      // and again after each dismissed ad.
      try {
         // Whichever callback receives an InterstitialAd stores it for the Next button. The other
         // clears the field, so Next falls back to nextWord directly.
         InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", (new AdRequest.Builder()).build(), new InterstitialAdLoadCallback() {
            public void onAdFailedToLoad(LoadAdError loadAdError) {
               VocabListeningTestVC.this.interstitialAd = null;
            }

            public void onAdLoaded(InterstitialAd interstitialAd) {
               VocabListeningTestVC.this.interstitialAd = interstitialAd;
            }
         });
      } catch (Exception e) {
      }

   }

   public void playAudioUrl(String audioUrl, boolean showNextButton) {
      // Streams audioUrl with a new MediaPlayer, prepared asynchronously and started in
      // onPrepared. When offline it shows a dialog and returns, and while another stream is
      // playing it returns silently. The flag is set before setup, so a second call during
      // preparation is refused.
      try {
         if (!EnglishSpeakingUtils.isNetworkConnected(this)) {
            EnglishSpeakingUtils.showMessageDialog(this, "Internet unavailable.");
            return;
         }

         if (this.isPlayingAudio) {
            return;
         }

         this.isPlayingAudio = true;
         // The field holds only the latest player, which onDestroy releases.
         this.mediaPlayer = new MediaPlayer();
         Map headers = new HashMap();
         // Sent as a request header when the player fetches the stream.
         headers.put("User-Agent", "Mozilla/5.0");
         Uri url = Uri.parse(audioUrl);
         // Sets the data source with custom request headers
         this.mediaPlayer.getClass().getMethod("setDataSource", new Class[]{Context.class, Uri.class, Map.class}).invoke(this.mediaPlayer, this, url, headers);
         this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
               VocabListeningTestVC.this.isPlayingAudio = false;
               mp.release();
            }
         });
         this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
               mp.start();
            }
         });
         this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
               VocabListeningTestVC.this.isPlayingAudio = false;
               mp.release();
               return false;
            }
         });
         // prepareAsync returns at once, so network buffering does not block the UI thread.
         this.mediaPlayer.prepareAsync();
      } catch (Exception e) {
         this.isPlayingAudio = false;
      }

   }

   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.btnNext:
         // While an ad is stored, the next word appears only from that ad's
         // onAdDismissedFullScreenContent or onAdFailedToShowFullScreenContent.
         if (this.interstitialAd != null) {
            this.showInterstitialAd();
         } else {
            this.nextWord();
         }
         break;
      case R.id.imgClearAnswer:
         this.removeLastLetter();
         break;
      case R.id.imgListen:
      case R.id.imgListenCount:
      case R.id.relListen:
         this.playListenAudio();
         break;
      case R.id.relBack:
         this.finish();
         break;
      case R.id.txtDownload:
         // The set counts as downloaded when the current word's mp3, lower-cased, exists in the
         // set's folder; then the user is asked before downloading again.
         File file = new File(this.getExternalFilesDir(null), EnglishSpeakingUtils.videoPrefix + this.wordSet + "/" + this.words.get(this.wordIndex).trim().toLowerCase() + ".mp3");
         if (file.exists()) {
            (new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)).setTitle("Vocabulary Listening").setMessage("The audio was downloaded. Do you want to download again?").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
            }).setPositiveButton("Download", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  VocabListeningTestVC.this.downloadWordList();
               }
            }).setIcon(android.R.drawable.ic_dialog_info).show();
         } else {
            this.downloadWordList();
         }
      }

   }

   public void onCreate(Bundle savedInstanceState) {
      // The views are bound, wordIndex is set to -1 and words is loaded before nextWord runs,
      // because nextWord touches those views and its increment then selects index 0.
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.avc_vocablisteningtest);
      this.wordSet = this.getIntent().getExtras().getInt("wordset");
      this.findViewById(R.id.relBack).setOnClickListener(this);
      this.downloadStatusView = (TextView)this.findViewById(R.id.txtDownload);
      this.findViewById(R.id.txtDownload).setOnClickListener(this);
      this.dm = (DownloadManager)this.getSystemService(Context.DOWNLOAD_SERVICE);
      EnglishSpeakingUtils.initWordsDb(this);
      EnglishSpeakingUtils.initTalkDb(this);
      this.screenSize = this.computeScreenSize();
      this.scoreView = (TextView)this.findViewById(R.id.score);
      this.flowButtons = (FlowLayout)this.findViewById(R.id.flowButtons);
      this.clearButton = (ImageButton)this.findViewById(R.id.imgClearAnswer);
      this.answerView = (TextView)this.findViewById(R.id.txtAnswer);
      this.nextButton = (Button)this.findViewById(R.id.btnNext);
      this.listenButton = (ImageButton)this.findViewById(R.id.imgListen);
      this.bestScoreView = (TextView)this.findViewById(R.id.txtBestScore);
      this.clearButton.setOnClickListener(this);
      this.clearButton.setVisibility(View.INVISIBLE);
      this.nextButton.setOnClickListener(this);
      this.findViewById(R.id.relListen).setOnClickListener(this);
      this.findViewById(R.id.imgListen).setOnClickListener(this);
      this.findViewById(R.id.imgListenCount).setOnClickListener(this);
      this.wordIndex = -1;
      this.answerView.setText("");
      this.shuffleWords();
      this.nextWord();
      int wordset = this.getIntent().getExtras().getInt("wordset");
      this.downloadUrl = "http://media.example/vocab2/";
      // Set numbers 0 to 4 each pick a zip; any other number leaves fileName null.
      if (wordset == 0) {
         this.fileName = "mostcommon.zip";
      } else if (wordset == 1) {
         this.fileName = "ielts_academic.zip";
      } else if (wordset == 2) {
         this.fileName = "toeic.zip";
      } else if (wordset == 3) {
         this.fileName = "toefl.zip";
      } else if (wordset == 4) {
         this.fileName = "kidwords.zip";
      }

      this.downloadUrl = this.downloadUrl + this.fileName;
      // The interstitial and the banner are both set up only when getHideAds returns 0.
      if (EnglishSpeakingUtils.getHideAds(this) == 0) {
         this.loadInterstitialAd();
         this.setupAdBanner();
      }

   }

   public void onDestroy() {
      super.onDestroy();
      // The word stream may still be loading or playing.
      if (this.mediaPlayer != null) {
         this.mediaPlayer.release();
      }
   }
}
