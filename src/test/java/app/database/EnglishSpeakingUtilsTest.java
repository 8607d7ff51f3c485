/*
 * Robolectric tests for the text-asset loaders and the zip extractor, each checking a well-formed
 * input and a broken one. The loaders must return the parsed list on good input, and null rather
 * than a partial list when any line is malformed. The extractor must write entries under the
 * target folder, skip __MACOSX entries, and refuse any entry whose path leaves the folder.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EnglishSpeakingUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void levelListFiltersByLevelAndFailsWholeOnMalformedLine() throws Exception {
        String good = "test/levels.txt";
        // "*" matches every row, giving three here, against two for TRAVEL.
        assertEquals(3, EnglishSpeakingUtils.loadSentencesByLevel(context, good, "*").size());
        assertEquals(2, EnglishSpeakingUtils.loadSentencesByLevel(context, good, "TRAVEL").size());
        assertEquals("Coffee", EnglishSpeakingUtils.loadSentencesByLevel(context, good, "Food").get(0).title);

        String bad = "test/levels-bad.txt";
        // A single bad line makes the whole result null rather than a shorter list.
        assertNull(EnglishSpeakingUtils.loadSentencesByLevel(context, bad, "*"));
    }

    @Test
    public void storyListMarksReadIdsAndFailsOnShortLine() throws Exception {
        String good = "test/stories.txt";
        java.util.ArrayList<Integer> read = new java.util.ArrayList<>();
        // A story whose id is in this list comes back flagged as read; the CITY story below does
        // not.
        read.add(5);
        java.util.ArrayList<model.Lesson> stories =
                EnglishSpeakingUtils.loadSentencesWithFlags(context, good, "TRAVEL", read);
        assertEquals(1, stories.size());
        assertTrue(stories.get(0).read);
        assertEquals("Station", stories.get(0).place);
        assertFalse(EnglishSpeakingUtils.loadSentencesWithFlags(context, good, "CITY", read).get(0).read);

        String bad = "test/stories-bad.txt";
        // An empty topic filter does not avoid the failure: a short line still gives null.
        assertNull(EnglishSpeakingUtils.loadSentencesWithFlags(context, bad, "", read));
    }

    @Test
    public void phraseAndTopicParsersReadTheirColumnOrderAndRefuseAMissingTranslation() throws Exception {
        String phrases = "test/phrases.txt";
        java.util.ArrayList<model.SpeakingPhrase> list = EnglishSpeakingUtils.loadTranslatedSentences(context, phrases);
        // A section label comes through with an empty audioId.
        assertEquals("", list.get(0).audioId);
        assertEquals("7", list.get(1).audioId);
        // Checking both tr and ar shows that each translation column lands in its own field, which
        // would catch a shifted column order.
        assertEquals("TR", list.get(1).translations.tr);
        assertEquals("AR", list.get(1).translations.ar);
        String broken = "test/phrases-bad.txt";
        assertNull(EnglishSpeakingUtils.loadTranslatedSentences(context, broken));

        String topics = "test/topics.txt";
        assertEquals(2, EnglishSpeakingUtils.loadTopicEntries(context, topics).size());
        assertEquals("TR", EnglishSpeakingUtils.loadTopicEntries(context, topics).get(0).text.tr);
        java.util.ArrayList<String> favourites = new java.util.ArrayList<>();
        favourites.add("travel");
        // Only topics whose id is in the favourites list are kept; travel matches the entry titled
        // Travel.
        java.util.ArrayList<model.SpeakingTopicRecord> kept =
                EnglishSpeakingUtils.loadTopicsFiltered(context, topics, favourites);
        assertEquals(1, kept.size());
        assertEquals("Travel", kept.get(0).title);
        assertEquals("#009688", kept.get(0).color);
        String shortTopic = "test/topics-bad.txt";
        assertNull(EnglishSpeakingUtils.loadTopicEntries(context, shortTopic));
    }

    @Test
    public void unzipWritesIntoTheFolderAndRefusesAnEntryOutsideIt() throws Exception {
        File ext = context.getExternalFilesDir(null);
        new File(ext, "Sentences").mkdirs();
        // The __MACOSX entry and the directory entry sub/ exercise the skip rule and nested folder
        // creation.
        zip(new File(ext, "Sentences/good.zip"), "1.mp3", "__MACOSX/._1.mp3", "sub/", "sub/2.mp3");
        assertTrue(EnglishSpeakingUtils.unzipToExternal(context, "Sentences/good.zip", "Sentences"));
        assertTrue(new File(ext, "Sentences/1.mp3").exists());
        assertTrue(new File(ext, "Sentences/sub/2.mp3").exists());
        assertFalse(new File(ext, "Sentences/__MACOSX").exists());

        zip(new File(ext, "Sentences/evil.zip"), "../../evil.mp3");
        // An entry that climbs out with ../.. fails the whole call and leaves no file in the
        // parent of the files directory.
        assertFalse(EnglishSpeakingUtils.unzipToExternal(context, "Sentences/evil.zip", "Sentences"));
        assertFalse(new File(ext.getParentFile(), "evil.mp3").exists());
    }

    /**
     * Writes a zip in which every named entry holds the same three bytes, including names that end
     * in a slash.
     */
    private static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(new byte[]{1, 2, 3});
                out.closeEntry();
            }
        }
    }
}
