/*
 * Rebuilds the app's database state for a test. Each bundled database is copied from the assets
 * over its file in the app's files directory. Only then are the talk, words and news helpers
 * opened, the news helper prepared, and the downloader initialised. The copy overwrites earlier
 * files on every call, so each test starts from the bundled content.
 */
package com.norvotia.englishspeaking;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.database.EnglishSpeakingUtils;

import com.downloader.PRDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the bundled databases where StartScreen copies them and opens the helpers and the
 * downloader as it does, for tests that start a screen on its own.
 */
public final class TestDatabases {
    private TestDatabases() {
    }

    public static Context install() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each name is copied from assets/data/<name> to a file of the same name in getFilesDir(),
        // replacing any file left there.
        for (String name : new String[]{"englishtalk5.db", "words2.db", "news3.db"}) {
            try (InputStream in = context.getAssets().open("data/" + name);
                 OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // The helpers open the files just written, so this must come after the copy loop.
        EnglishSpeakingUtils.initTalkDb(context);
        EnglishSpeakingUtils.initWordsDb(context);
        EnglishSpeakingUtils.initNewsDb(context);
        // The news helper must have prepare called before the tests read or write lesson state.
        EnglishSpeakingUtils.newsDb.prepare();
        // Screens that download audio use PRDownloader, which must be initialised before any of
        // them starts.
        PRDownloader.initialize(context);
        return context;
    }
}
