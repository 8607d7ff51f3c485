/*
 * Drives DictionaryDialog end to end against a local word-lookup HTTP server. setUp starts the
 * server, points the shared static lookup URL at its port and builds a bare Activity to host
 * dialogs; tearDown stops the app's request queue and the server, then puts the old URL back. Each
 * test opens a dialog, either directly or through a screen's dictionary button, and taps Look up
 * through lookUp. It then checks the meaning text or, for refusals, the message of the newest
 * alert dialog.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norvotia.englishspeaking.App;
import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;
import com.norvotia.englishspeaking.activities.ConversationDetailVC;
import com.norvotia.englishspeaking.activities.ConversationDetailVCTest;
import com.norvotia.englishspeaking.activities.SentenceQuizVC;
import com.sun.net.httpserver.HttpServer;

import app.database.EnglishSpeakingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wordlookup.WordLookupServer;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDialogTest {
    /**
     * Read when the test instance is created, before setUp rewrites the static URL. JUnit makes a
     * fresh instance per test, so this holds the value from before that test, and tearDown
     * restores it so later tests don't call a stopped server.
     */
    private final String givenUrl = EnglishSpeakingUtils.wordLookupUrl;
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = WordLookupServer.start(0);
        EnglishSpeakingUtils.wordLookupUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/lookup";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        App.getInstance().getRequestQueue().stop();
        server.stop(0);
        EnglishSpeakingUtils.wordLookupUrl = givenUrl;
    }

    private DictionaryDialog open(String word) {
        DictionaryDialog dialog = new DictionaryDialog(activity, word);
        dialog.show();
        return dialog;
    }

    /** Taps Look up and idles the main looper until the answer replaces "Looking up..." (at most 10 s). */
    private String lookUp(DictionaryDialog dialog) throws InterruptedException {
        dialog.findViewById(R.id.btnDictLookup).performClick();
        TextView meaning = (TextView) dialog.findViewById(R.id.txtDictMeaning);
        // Sleeping gives the request time to be answered, and idling the main looper runs the
        // callbacks queued there. If the text is not "Looking up..." right after the click, as
        // when the dialog refuses, the loop ends at once. After 400 rounds it returns "Looking
        // up...", so the assertion fails instead of hanging.
        for (int i = 0; i < 400 && "Looking up...".equals(meaning.getText().toString()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return meaning.getText().toString();
    }

    private static String lastMessage() {
        // Reads the newest AlertDialog Robolectric has seen shown, so call it right after the step
        // that should raise the alert.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** Taps a screen's dictionary button and looks up a known word in the dialog it opens. */
    private void knownWordFromButton(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        // The click must have made a DictionaryDialog the newest dialog; anything else fails this
        // cast.
        DictionaryDialog dialog = (DictionaryDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtDictWord)).setText("Travel");
        assertEquals("Travel: (verb) to go from one place to another, especially over a long distance",
                lookUp(dialog));
    }

    @Test
    public void sentenceQuizDictionaryButtonLooksUpAWord() throws Exception {
        TestDatabases.install();
        Intent intent = new Intent(activity, SentenceQuizVC.class).putExtra("quiz_type", 0);
        knownWordFromButton(Robolectric.buildActivity(SentenceQuizVC.class, intent).setup().get(), R.id.imgDict);
    }

    @Test
    public void conversationDictionaryButtonLooksUpAWord() throws Exception {
        Context context = TestDatabases.install();
        new ConversationDetailVCTest.LocalImages(context, null);
        Intent intent = new Intent(activity, ConversationDetailVC.class).putExtra("list_type", 2)
                .putExtra("LessonID", 101).putExtra("transcript_path", "data/shortconvo/101.txt")
                .putExtra("audio_url", "http://audio.example/short_convo/101.mp3").putExtra("topic", "Food");
        knownWordFromButton(Robolectric.buildActivity(ConversationDetailVC.class, intent).setup().get(), R.id.btnDict);
    }

    @Test
    public void anEmptyWordIsRefusedAndAnUnknownWordIsSaidSo() throws Exception {
        DictionaryDialog dialog = open("");
        assertEquals("", lookUp(dialog));
        assertEquals("Please type a word.", lastMessage());

        ((EditText) dialog.findViewById(R.id.txtDictWord)).setText("blorptastic");
        assertEquals("No meaning found for \"blorptastic\".", lookUp(dialog));
    }

    @Test
    public void withoutNetworkTheUserIsTold() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the dialog raises the alert and
        // leaves the meaning text empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        DictionaryDialog dialog = open("weather");
        assertEquals("", lookUp(dialog));
        assertEquals("Network unavailable!", lastMessage());
    }
}
