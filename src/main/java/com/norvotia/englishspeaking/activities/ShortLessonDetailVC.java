/*
 * Shows one lesson screen whose whole state comes from its launching intent's extras: lesson id,
 * title, content path, topic and audio address. onCreate fills the views and writes two visit
 * records. The play button drives a single MediaPlayer that is created on first use, prepared
 * asynchronously, and released on error, on a failed setup, or when the activity is destroyed. The
 * prepared flag gates pause and resume, so taps made before preparation finishes do nothing.
 */
package com.norvotia.englishspeaking.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvotia.englishspeaking.R;

import app.database.EnglishSpeakingUtils;

import java.io.File;

/**
 * One story of ShortLessonLookupVC: its title, its text from the "content_path" asset and its
 * audio, played from the eAmericanEnglish folder when the list downloaded it, else streamed from
 * "audio_url". Opening it records the visit that the list reads back as read and last read.
 */
public class ShortLessonDetailVC extends AppCompatActivity implements View.OnClickListener {

    /**
     * Null until the first tap, and again after an error or a failed setup; playOrPause treats
     * null as the signal to build a new player.
     */
    MediaPlayer player;
    private ImageButton playButton;
    /**
     * Set to true only in onPrepared; it stays false while prepareAsync is pending, which is when
     * taps are ignored.
     */
    private boolean prepared;
    private String audioUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_shortlessondetail);

        findViewById(R.id.relBack).setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imgPlay);
        playButton.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // The extras bundle is assumed present; a missing LessonID reads as 0.
        int lessonId = extras.getInt("LessonID");
        audioUrl = extras.getString("audio_url");

        ((TextView) findViewById(R.id.txtNavTitle)).setText(extras.getString("Title"));
        ((TextView) findViewById(R.id.txtContent)).setText(
                EnglishSpeakingUtils.readAssetText(this, extras.getString("content_path")));

        // ShortLessonLookupVC reads these back: the per-topic last read story and the read list.
        EnglishSpeakingUtils.initNewsDb(this);
        // The key is prefixed, so a topic of Travel is saved under SHORT_STORY_Travel.
        EnglishSpeakingUtils.newsDb.saveConvoLastVisit("SHORT_STORY_" + extras.getString("Topic"), lessonId);
        EnglishSpeakingUtils.newsDb.saveShortStoryLastVisit(lessonId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relBack:
                finish();
                break;
            case R.id.imgPlay:
                playOrPause();
                break;
        }
    }

    /**
     * The first tap loads the source and starts it once prepared; later taps pause and resume.
     * Taps while it prepares are ignored.
     */
    private void playOrPause() {
        if (player == null) {
            player = new MediaPlayer();
            prepared = false;
            try {
                // Same folder and file name as the list's download and delete.
                File file = new File(getExternalFilesDir(null).getPath() + "/"
                        + EnglishSpeakingUtils.americanEnglishKey + "/"
                        + EnglishSpeakingUtils.getFileName(audioUrl));
                // A downloaded copy takes precedence over streaming; audioUrl is still needed to
                // derive the file name either way.
                if (file.exists()) {
                    player.setDataSource(file.getPath());
                } else {
                    player.setDataSource(this, Uri.parse(audioUrl));
                }
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Set before start, so a tap arriving from this point on can pause.
                        prepared = true;
                        mp.start();
                        playButton.setImageResource(R.drawable.pause_blue);
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The player stays prepared after completion, so the next tap takes the
                        // start branch and plays the clip again.
                        playButton.setImageResource(R.drawable.play_blue);
                    }
                });
                // A failed stream drops the player, so the next tap tries again.
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // prepared is left as it is here, but the next tap builds a new player and
                        // sets it back to false.
                        mp.release();
                        player = null;
                        playButton.setImageResource(R.drawable.play_blue);
                        return true;
                    }
                });
                player.prepareAsync();
            } catch (Exception e) {
                // Covers a data source that cannot be set; the half-built player is released so
                // the next tap starts over.
                player.release();
                player = null;
                EnglishSpeakingUtils.showMessageDialog(this, "Audio unavailable. Please try again.");
            }
        } else if (prepared) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(R.drawable.play_blue);
            } else {
                player.start();
                playButton.setImageResource(R.drawable.pause_blue);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here stops any playback that would otherwise outlive the screen.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
