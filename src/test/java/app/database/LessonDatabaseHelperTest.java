/*
 * Checks the lesson database helper's stored state through its own read methods, after
 * TestDatabases.install has copied the bundled databases into place. Per-topic last visits keep
 * one lesson id per key. The short-conversation read list and the favourite-phrase key collect
 * several values, with a repeat kept once. Settings hold a single value, and bookmarks are keyed
 * by lesson id and exam type together. Each test works on EnglishSpeakingUtils.newsDb, which
 * install reopens from freshly copied files, so no test sees another's writes.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import com.norvotia.englishspeaking.TestDatabases;

import model.FavoriteLesson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LessonDatabaseHelperTest {
    /**
     * The helper that EnglishSpeakingUtils holds as newsDb; it is only usable after install has
     * copied and opened the files.
     */
    private LessonDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
        db = EnglishSpeakingUtils.newsDb;
    }

    @Test
    public void lastVisitKeepsOneLessonPerTopicWhileReadListsCollect() {
        // Two saves under the same key leave only the later one, so 3 then 7 reads back as 7, and
        // a key never saved reads back as -1.
        db.saveConvoLastVisit("SHORT_CONVO_Travel", 3);
        db.saveConvoLastVisit("SHORT_CONVO_Travel", 7);
        db.saveConvoLastVisit("SHORT_CONVO_Food", 2);
        assertEquals(7, db.getLastLessonId("SHORT_CONVO_Travel"));
        assertEquals(2, db.getLastLessonId("SHORT_CONVO_Food"));
        assertEquals(-1, db.getLastLessonId("SHORT_CONVO_None"));

        // A repeated id is stored once, at the place of its latest save: saves 3, 7, 3 read back
        // as [7, 3], not [3, 7, 3].
        db.saveShortConvoLastVisit(3);
        db.saveShortConvoLastVisit(7);
        db.saveShortConvoLastVisit(3);
        assertEquals(Arrays.asList(7, 3), db.getShortConvoLessonIds());
        // Grammar ids are a separate list, so saving short-conversation ids leaves it empty.
        assertEquals(0, db.getGrammarLessonIds().size());
    }

    @Test
    public void favouriteKeyHoldsManyValuesAndSettingsOne() {
        // The same rule as the read list: greetings, travel, greetings read back as [travel,
        // greetings], and deleteVar removes just the named value.
        db.replaceVarPair("FAV_PHRASE_TOPIC", "greetings");
        db.replaceVarPair("FAV_PHRASE_TOPIC", "travel");
        db.replaceVarPair("FAV_PHRASE_TOPIC", "greetings");
        assertEquals(Arrays.asList("travel", "greetings"), db.getFavoritePhrases());
        db.deleteVar("FAV_PHRASE_TOPIC", "travel");
        assertEquals(Arrays.asList("greetings"), db.getFavoritePhrases());

        // A setting that was never written reads back empty; setVar then overwrites, so of es and
        // fr only fr remains.
        assertEquals("", db.getVar("SPEAKING_USER_LANGUAGE_ID"));
        db.setVar("SPEAKING_USER_LANGUAGE_ID", "es");
        db.setVar("SPEAKING_USER_LANGUAGE_ID", "fr");
        assertEquals("fr", db.getVar("SPEAKING_USER_LANGUAGE_ID"));
    }

    @Test
    public void bookmarkIsPerLessonAndExamType() {
        FavoriteLesson lesson = new FavoriteLesson(5, "At the airport", "text", "http://a/5.mp3");
        // Saving the same bookmark twice still reads as one; the flag comes back as the string "1"
        // or "0", and exam type 1 is a different key from 10.
        db.saveBookmark(lesson, true, 10);
        db.saveBookmark(lesson, true, 10);
        assertEquals("1", db.isBookmarked(5, 10));
        assertEquals("0", db.isBookmarked(5, 1));
        // Saving with false clears the bookmark for that lesson and exam type.
        db.saveBookmark(lesson, false, 10);
        assertEquals("0", db.isBookmarked(5, 10));
    }

    @Test
    public void commonSentencesKeepTheirTopic() {
        // Asking with "@" returns a list whose first row is the Greetings sentence; asking with a
        // named topic returns rows of that topic.
        model.CommonSentence first = EnglishSpeakingUtils.wordsDb.getCommonSentences("@").get(0);
        assertEquals("Good morning, how are you today?", first.text);
        assertEquals("Greetings", first.topic);
        assertEquals("Shopping", EnglishSpeakingUtils.wordsDb.getCommonSentences("Shopping").get(0).topic);
    }
}
