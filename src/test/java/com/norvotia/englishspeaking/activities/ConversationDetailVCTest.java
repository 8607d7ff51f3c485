/*
 * Drives the conversation lesson screen through intents shaped like the ones LessonLookupVC sends.
 * It checks the transcript colours, the vocabulary page, the spelling and word-order quizzes,
 * local versus streamed playback, and audio download. Glide image requests are routed to
 * LocalImages, which records each URL and then either fails or serves a fixed PNG. A new
 * LocalImages tears Glide down and re-registers, so each test's loader replaces the previous one.
 * MediaPlayer is driven through ShadowMediaPlayer media info, and the real download goes to a
 * loopback HttpServer. waitFor repeatedly drains the main looper until background results have
 * been delivered.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.database.EnglishSpeakingUtils;

@RunWith(RobolectricTestRunner.class)
public class ConversationDetailVCTest {
    /**
     * The first two lines of transcript 101 that the quizzes ask about, in order.
     */
    private static final String COFFEE_1 = "Good morning. Could I have a large coffee with milk, please?";
    private static final String COFFEE_2 = "Of course. Would you like anything to eat with that?";

    private Context context;
    private LocalImages images;

    @Before
    public void setUp() throws Exception {
        // install returns the application context, which the tests also use to locate downloaded
        // audio files.
        context = TestDatabases.install();
        // With a null image every picture load fails; registering this before any screen starts
        // keeps each request local and recorded.
        images = new LocalImages(context, null);
    }

    @After
    public void tearDown() {
        // Drops the Glide singleton so the next test's LocalImages registers into a fresh
        // instance.
        Glide.tearDown();
    }

    /** Answers Glide's image URLs locally (null: a failed load), so no test reaches the image host. */
    public static class LocalImages implements ModelLoaderFactory<GlideUrl, InputStream>,
            ModelLoader<GlideUrl, InputStream>, DataFetcher<InputStream> {
        /**
         * Bytes served for every image; null makes each load fail.
         */
        final byte[] image;
        /**
         * Copy-on-write because Glide builds loads on its own threads while the test reads the
         * list.
         */
        final List<GlideUrl> requests = new CopyOnWriteArrayList<>();

        public LocalImages(Context context, byte[] image) {
            this.image = image;
            // Tearing Glide down first means get builds a new instance, whose registry then has
            // every GlideUrl-to-InputStream loader replaced by this one.
            Glide.tearDown();
            Glide.get(context).getRegistry().replace(GlideUrl.class, InputStream.class, this);
        }

        /**
         * One object serves as factory, loader and fetcher, so build returns itself and the
         * lifecycle callbacks have nothing to release.
         */
        @Override public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) { return this; }
        @Override public void teardown() { }
        @Override public boolean handles(GlideUrl url) { return true; }
        @Override public void cleanup() { }
        @Override public void cancel() { }
        @Override public Class<InputStream> getDataClass() { return InputStream.class; }
        @Override public DataSource getDataSource() { return DataSource.REMOTE; }

        @Override
        public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
            // Each URL is recorded before loading, so a test can read both the address and its
            // headers even when the load fails.
            requests.add(url);
            return new LoadData<>(url, this);
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // The failure path leaves the screen's image as it handles a failed load; the success
            // path gives Glide PNG bytes to decode.
            if (image == null) callback.onLoadFailed(new IOException("offline"));
            else callback.onDataReady(new ByteArrayInputStream(image));
        }
    }

    /** The extras LessonLookupVC puts for a list_type 2 (short conversation) lesson. */
    private static Intent shortConvo(int id, String audioUrl) {
        // Read is false and topic is Food; the transcript path and title are derived from the id,
        // for example data/shortconvo/101.txt and Lesson 101.
        return new Intent().putExtra("list_type", 2).putExtra("LessonID", id).putExtra("Read", false)
                .putExtra("transcript_path", "data/shortconvo/" + id + ".txt").putExtra("audio_url", audioUrl)
                .putExtra("topic", "Food").putExtra("title", "Lesson " + id);
    }

    /**
     * Sets the component as an explicit start would, runs setup, then idles the main looper so
     * posted startup work has finished.
     */
    private static ConversationDetailVC start(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ConversationDetailVC.class);
        ConversationDetailVC activity = Robolectric.buildActivity(ConversationDetailVC.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(ConversationDetailVC activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds the first occurrence of the speaker's name and reads the ForegroundColorSpan covering
     * its first character; it throws if no span covers it.
     */
    private static int colorOf(Spanned text, String speaker) {
        int at = text.toString().indexOf(speaker);
        return text.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /**
     * Polls for up to 10 seconds: each pass drains the main looper so results posted from
     * background threads are handled, then checks the condition, then sleeps 10 ms.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            looper.idle();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void transcriptColoursSpeakersAndVocabularyShowsForEverydayLessons() {
        // list_type 1 is the everyday kind, the one that passes a vocab_path; topic_id 1 decides
        // the last-visit key checked below.
        ConversationDetailVC everyday = start(new Intent().putExtra("list_type", 1).putExtra("LessonID", 301)
                .putExtra("transcript_path", "data/everydayconvo/301.txt")
                .putExtra("vocab_path", "data/everydayconvo/301_vocab.txt")
                .putExtra("audio_url", "http://audio.example/everyday_convo/301.mp3")
                .putExtra("topic_id", 1).putExtra("title", "Meeting a New Neighbor"));

        assertEquals("Meeting a New Neighbor", text(everyday, R.id.txtNavTitle));
        Spanned transcript = (Spanned) ((TextView) everyday.findViewById(R.id.txtTranscript)).getText();
        assertTrue(transcript.toString().startsWith("Kate: Hi there! I just moved in next door."));
        // The two speakers are told apart by colour: Kate in 0xFF4B95FE, Ben in 0xFF25B63D.
        assertEquals(0xFF4B95FE, colorOf(transcript, "Kate"));
        assertEquals(0xFF25B63D, colorOf(transcript, "Ben"));
        assertTrue(text(everyday, R.id.txtVocabularyNotes).contains("next door - in the house"));
        // The vocabulary notes are child 1 of the flipper; the bookmark button stays INVISIBLE for
        // this lesson.
        everyday.findViewById(R.id.cmdVocabNotes).performClick();
        assertEquals(1, ((ViewFlipper) everyday.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertEquals(View.INVISIBLE, everyday.findViewById(R.id.btnBookmark).getVisibility());
        // Opening the lesson records it as the last visit for key EVERYDAY_CONVO_1, built from
        // topic_id 1.
        assertEquals(301, EnglishSpeakingUtils.newsDb.getLastLessonId("EVERYDAY_CONVO_1"));
        // The picture is asked for with the browser agent; a failed load keeps it hidden.
        assertEquals("https://images.example/ecp/short_convo_images/301.png", images.requests.get(0).toStringUrl());
        assertEquals("Mozilla/5.0", images.requests.get(0).getHeaders().get("User-Agent"));
        // The request failed through LocalImages, so the image view stays GONE.
        assertEquals(View.GONE, everyday.findViewById(R.id.imgImage).getVisibility());

        // A short conversation has no vocabulary page, and stage directions such as "(Anna pays
        // with her card.)" stay in the transcript.
        ConversationDetailVC shortOne = start(shortConvo(101, "http://audio.example/short_convo/101.mp3"));
        assertEquals(View.GONE, shortOne.findViewById(R.id.cmdVocabNotes).getVisibility());
        assertTrue(text(shortOne, R.id.txtTranscript).contains("(Anna pays with her card.)"));
        // Barista is shown in the same green as Ben.
        assertEquals(0xFF25B63D, colorOf((Spanned) ((TextView) shortOne.findViewById(R.id.txtTranscript)).getText(), "Barista"));
    }

    @Test
    public void pictureShowsWhenItLoads() throws Exception {
        // A real 8x8 PNG lets Glide decode the bytes; the new LocalImages replaces the failing one
        // set up in setUp.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        new LocalImages(context, png.toByteArray());
        final ConversationDetailVC activity = start(shortConvo(102, "http://audio.example/short_convo/102.mp3"));
        // Decoding runs off the main thread, so the image becomes visible only after waitFor has
        // drained the looper enough times.
        waitFor(() -> activity.findViewById(R.id.imgImage).getVisibility() == View.VISIBLE);
    }

    /** Index of the word shown as a hint; every other word must be shown as in the sentence. */
    private static int hiddenWord(String shown, String[] words) {
        // Both strings must have the same word count, and at most one word may differ, otherwise
        // an assertion fails; the result is -1 if none differ.
        String[] shownWords = shown.split(" ");
        assertEquals(words.length, shownWords.length);
        int hidden = -1;
        for (int i = 0; i < words.length; i++) {
            if (!shownWords[i].equals(words[i])) {
                assertEquals(-1, hidden);
                hidden = i;
            }
        }
        return hidden;
    }

    /**
     * For each letter, clicks the first enabled button showing it; disabled buttons are passed
     * over, and a letter with no match is skipped.
     */
    private static void typeLetters(ConversationDetailVC activity, String letters) {
        ViewGroup flow = activity.findViewById(R.id.flowButtons);
        for (char c : letters.toCharArray()) {
            for (int i = 0; i < flow.getChildCount(); i++) {
                Button button = (Button) flow.getChildAt(i);
                if (button.isEnabled() && button.getText().toString().equals(String.valueOf(c))) {
                    button.performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void spellingQuizChecksTheHiddenWordAndMovesOn() {
        ConversationDetailVC activity = start(shortConvo(101, "http://audio.example/short_convo/101.mp3"));
        activity.findViewById(R.id.cmdQuiz).performClick();
        // The spelling quiz is child 2 of the flipper.
        assertEquals(2, ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getDisplayedChild());

        String[] words = COFFEE_1.split(" ");
        String hint = text(activity, R.id.text_sentence);
        // Punctuation is stripped from the hidden word, so "please?" becomes "please" and "milk,"
        // becomes "milk".
        String target = words[hiddenWord(hint, words)].replaceAll("[?.,!]", "");
        ViewGroup letters = activity.findViewById(R.id.flowButtons);
        // One letter button per character of the hidden word.
        assertEquals(target.length(), letters.getChildCount());

        // Typing the letters reversed, such as "klim" for "milk", is marked WRONG and leaves Next
        // disabled.
        typeLetters(activity, new StringBuilder(target).reverse().toString());
        assertEquals("WRONG", text(activity, R.id.text_info));
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
        // Clear puts back the hint sentence and re-enables every letter button.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(hint, text(activity, R.id.text_sentence));
        for (int i = 0; i < letters.getChildCount(); i++) {
            assertTrue(letters.getChildAt(i).isEnabled());
        }

        typeLetters(activity, target);
        assertEquals("CORRECT", text(activity, R.id.text_info));
        // A correct answer shows the full sentence, and Next moves to COFFEE_2 with one word
        // hidden again.
        assertEquals(COFFEE_1, text(activity, R.id.text_sentence));
        activity.findViewById(R.id.btn_next).performClick();
        hiddenWord(text(activity, R.id.text_sentence), COFFEE_2.split(" "));
    }

    /**
     * Clicks the first visible tile whose trimmed text equals the word, and fails the test if
     * there is none.
     */
    private static void tapTile(ViewGroup flow, String word) {
        for (int i = 0; i < flow.getChildCount(); i++) {
            TextView tile = (TextView) flow.getChildAt(i);
            if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().trim().equals(word)) {
                tile.performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + word);
    }

    /**
     * Tiles already moved to the answer stay in the source row but are not VISIBLE, so only
     * visible ones are counted.
     */
    private static int visibleTiles(ViewGroup flow) {
        int n = 0;
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (flow.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    @Test
    public void wordOrderQuizChecksTheRebuiltSentence() {
        ConversationDetailVC activity = start(shortConvo(101, "http://audio.example/short_convo/101.mp3"));
        activity.findViewById(R.id.cmdQuiz_2).performClick();
        ViewGroup source = activity.findViewById(R.id.flowSource);
        ViewGroup answer = activity.findViewById(R.id.flowTarget);
        // "Good morning." has under three words, so the first item is the second sub-sentence.
        String[] words = "Could I have a large coffee with milk, please?".split(" ");
        assertEquals(words.length, visibleTiles(source));

        // All tiles placed in reverse order give WRONG and leave no visible source tiles.
        for (int i = words.length - 1; i >= 0; i--) tapTile(source, words[i]);
        assertEquals("WRONG", text(activity, R.id.text_info_2));
        assertEquals(0, visibleTiles(source));
        // Tapping a tile in the answer sends it back: one source tile becomes visible again, and
        // the answer row loses that child rather than hiding it.
        tapTile(answer, words[0]);
        assertEquals(1, visibleTiles(source));
        assertEquals(words.length - 1, answer.getChildCount());

        // Clear empties the answer row, shows the empty-target placeholder and makes every source
        // tile visible again.
        activity.findViewById(R.id.btn_clear_2).performClick();
        assertEquals(0, answer.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textEmptyTarget).getVisibility());
        assertEquals(words.length, visibleTiles(source));

        // Placing the words in sentence order gives CORRECT and enables Next, which loads
        // COFFEE_2's tiles into an empty answer row.
        for (String word : words) tapTile(source, word);
        assertEquals("CORRECT", text(activity, R.id.text_info_2));
        assertTrue(activity.findViewById(R.id.btn_next_2).isEnabled());
        activity.findViewById(R.id.btn_next_2).performClick();
        assertEquals("Would you like anything to eat with that?".split(" ").length, visibleTiles(source));
        assertEquals(0, answer.getChildCount());
    }

    @Test
    public void playsTheDownloadedFileAndStreamsOtherwise() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, so the test can take the one the screen made
        // last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The screen plays eAmericanEnglish/<id>.mp3 from the external files directory when it
        // exists; an empty file is enough because its media info, 4000 ms long, is registered by
        // path.
        File audio = new File(context.getExternalFilesDir(null), "eAmericanEnglish/101.mp3");
        audio.getParentFile().mkdirs();
        assertTrue(audio.createNewFile());
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(audio.getPath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        ConversationDetailVC local = start(shortConvo(101, "http://audio.example/short_convo/101.mp3"));
        ImageButton download = local.findViewById(R.id.imgDownload);
        // A delete icon on the download button marks the audio as already downloaded.
        assertEquals(context.getDrawable(R.drawable.delete).getConstantState(), download.getDrawable().getConstantState());
        MediaPlayer player = players.get(players.size() - 1);
        local.findViewById(R.id.imgPlay).performClick();
        assertTrue(player.isPlaying());
        SeekBar seekBar = local.findViewById(R.id.seekBar1);
        // The seek bar is enabled with its maximum set to the 4000 ms duration.
        assertTrue(seekBar.isEnabled());
        assertEquals(4000, seekBar.getMax());
        // Calling the listener with fromUser true stands for a drag to 1500, which the screen
        // passes on to the player as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
        // A second tap on play pauses.
        local.findViewById(R.id.imgPlay).performClick();
        assertFalse(player.isPlaying());

        String url = "http://audio.example/short_convo/102.mp3";
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // No file exists for 102, so the player is given the URL; preparing it is asynchronous,
        // hence waitFor.
        ConversationDetailVC streamed = start(shortConvo(102, url));
        final MediaPlayer streamPlayer = players.get(players.size() - 1);
        streamed.findViewById(R.id.imgPlay).performClick();
        waitFor(streamPlayer::isPlaying);
        assertEquals(url, shadowOf(streamPlayer).getSourceUri().toString());
    }

    @Test
    public void failedStreamIsNotStartedAndTheNextTapStreamsAgain() {
        // AsyncTasks then run on the calling thread, so each tap's work has finished when
        // performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The first stream fails (no media known), the second one plays.
        final int[] asked = {0};
        // The provider counts its calls: the first gets null, which makes that stream fail, and
        // later ones get 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> asked[0]++ == 0 ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ConversationDetailVC activity = start(shortConvo(103, "http://audio.example/short_convo/103.mp3"));
        ImageButton play = activity.findViewById(R.id.imgPlay);

        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure the play icon is back to play_blue and the seek bar stays disabled.
        assertEquals(context.getDrawable(R.drawable.play_blue).getConstantState(), play.getDrawable().getConstantState());
        assertFalse(activity.findViewById(R.id.seekBar1).isEnabled());

        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap builds a new player, which the provider now lets play.
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void downloadSavesTheAudioWithProgressAndAsksBeforeDownloadingAgain() throws Exception {
        // 40000 zero bytes; port 0 lets the system pick a free loopback port.
        final byte[] body = new byte[40000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            // A fixed content length lets the download report progress up to 100.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/105.mp3";
            final ConversationDetailVC activity = start(shortConvo(105, url));
            final ProgressBar progress = activity.findViewById(R.id.progress);
            activity.findViewById(R.id.imgDownload).performClick();
            // The progress bar shows as soon as the download starts.
            assertEquals(View.VISIBLE, progress.getVisibility());
            // Success is signalled only by this toast; the file must then hold every byte and the
            // bar must be at 100 and hidden again.
            waitFor(() -> "Audio Downloaded Successfully.".equals(ShadowToast.getTextOfLatestToast()));
            File audio = new File(context.getExternalFilesDir(null), "eAmericanEnglish/105.mp3");
            assertEquals(body.length, audio.length());
            assertEquals(100, progress.getProgress());
            assertEquals(View.INVISIBLE, progress.getVisibility());

            // With the file present, the tap asks before downloading again, and the negative
            // button leaves the file untouched.
            activity.findViewById(R.id.imgDownload).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Audio was downloaded. Download it again?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(body.length, audio.length());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
