/*
 * Wraps an SQLite database holding lesson content and user progress: it reads topics, common
 * sentences, slang entries and per-exam word lists, and stores last-visited lessons, key-value
 * settings and bookmarks. Each query or write method opens a handle through the helper and closes
 * it before returning, so no connection is held between calls. prepare creates ConvoLastVisits and
 * VarsData, the only tables made here; every other table is read or written as already present,
 * and onCreate and onUpgrade do nothing. ConvoLastVisits is shared by the per-topic last-visit
 * methods and by the three reading sections, which mark their rows with fixed topic strings.
 */
package app.database;

import model.CommonSentence;
import model.FavoriteLesson;
import model.SlangEntry;
import model.TopicSentence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LessonDatabaseHelper extends SQLiteOpenHelper {
    /**
     * name selects the database file, and factory may be null to use the default cursors.
     */
    public LessonDatabaseHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, 3); // The version argument is ignored; the schema version is always 3
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Returns one TopicSentence per row, built from TopicName alone; an empty table gives an empty
     * list.
     */
    public ArrayList<TopicSentence> getTopicSentences() {
        String sql = "SELECT TopicName FROM TopicSentences";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<TopicSentence> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(new TopicSentence(cursor.getString(0)));
        }
        cursor.close();
        db.close();
        return list;
    }

    public ArrayList<CommonSentence> getCommonSentences(String topic) {
        String sql;
        String[] args;
        // The topic "@" selects every sentence. Any other value filters on an exact Topic match
        // through a bound parameter, and a null topic throws NullPointerException here.
        if (topic.equalsIgnoreCase("@")) {
            sql = "SELECT ROWID, Content, AudioURL, Topic FROM CommonSentences";
            args = null;
        } else {
            sql = "SELECT ROWID, Content, AudioURL, Topic FROM CommonSentences WHERE Topic = ?";
            args = new String[]{topic};
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<CommonSentence> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // Columns map by position to the SELECT order: ROWID as the id, then Content, AudioURL
            // and Topic.
            list.add(new CommonSentence(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3)
            ));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns every lesson id stored under the grammar marker topic. saveGrammarLastVisit keeps
     * one row per visited lesson rather than one per topic, so this is a set of visited lessons.
     */
    public ArrayList<Integer> getGrammarLessonIds() {
        String sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = '__READING_GRAMMAR__'";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Same pattern as getGrammarLessonIds, for the ids written by saveShortConvoLastVisit.
     */
    public ArrayList<Integer> getShortConvoLessonIds() {
        String sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = '__READING_SHORT_CONVOS__'";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Same pattern as getGrammarLessonIds, for the ids written by saveShortStoryLastVisit.
     */
    public ArrayList<Integer> getShortStoryLessonIds() {
        String sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = '__READING_SHORT_STORIES__'";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns the LessonID of the first row for topic, or -1 when the topic has no row.
     * saveConvoLastVisit leaves exactly one row for a topic, so for topics written that way the
     * first row is the only one.
     */
    public int getLastLessonId(String topic) {
        String sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        if (topic.endsWith("400 Sentences")) {
            sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        }

        SQLiteDatabase db = getReadableDatabase();
        int lessonId = -1;
        Cursor cursor = db.rawQuery(sql, new String[]{topic});
        if (cursor.moveToNext()) {
            lessonId = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return lessonId;
    }

    /**
     * The delete removes every row for the topic before the insert, so repeated saves leave one
     * row: saving ("Travel", 5) and then ("Travel", 8) leaves only (Travel, 8). String.valueOf
     * turns a null topic into the text "null" rather than binding SQL NULL.
     */
    public void saveConvoLastVisit(String topic, int lessonId) {
        String deleteSql = "DELETE FROM ConvoLastVisits WHERE Topic=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql, new Object[]{String.valueOf(topic)});
        db.execSQL("INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES(?, " + lessonId + ")",
                new Object[]{String.valueOf(topic)});
        db.close();
    }

    /**
     * Deletes only the row matching both the marker topic and this lesson id before inserting.
     * Each grammar lesson therefore appears at most once while earlier lessons stay: saving 3, 7,
     * 3 leaves rows for 3 and 7.
     */
    public void saveGrammarLastVisit(int lessonId) {
        String deleteSql = "DELETE FROM ConvoLastVisits WHERE Topic='__READING_GRAMMAR__' AND LessonID = " + lessonId;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql);
        db.execSQL("INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES('__READING_GRAMMAR__', " + lessonId + ")");
        db.close();
    }

    /**
     * Same delete-then-insert pattern as saveGrammarLastVisit, under the short-conversation marker
     * topic.
     */
    public void saveShortConvoLastVisit(int lessonId) {
        String deleteSql = "DELETE FROM ConvoLastVisits WHERE Topic='__READING_SHORT_CONVOS__' AND LessonID = " + lessonId;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql);
        db.execSQL("INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES('__READING_SHORT_CONVOS__', " + lessonId + ")");
        db.close();
    }

    /**
     * Same delete-then-insert pattern as saveGrammarLastVisit, under the short-story marker topic.
     */
    public void saveShortStoryLastVisit(int lessonId) {
        String deleteSql = "DELETE FROM ConvoLastVisits WHERE Topic='__READING_SHORT_STORIES__' AND LessonID = " + lessonId;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql);
        db.execSQL("INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES('__READING_SHORT_STORIES__', " + lessonId + ")");
        db.close();
    }

    /**
     * Forces the database to be opened once for writing, which runs the helper's create or upgrade
     * step if needed, and then closes it at once; any exception from opening reaches the caller.
     */
    public void open() {
        getWritableDatabase().close();
    }

    /**
     * Both creates use IF NOT EXISTS, so calling prepare again leaves existing tables and rows
     * untouched.
     */
    public void prepare() {
        createConvoTable();
        createVarsTable();
    }

    public void createConvoTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `ConvoLastVisits` ( `Topic` VARCHAR, `LessonID` INT )";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * VarsData has four text columns, but the methods here use only Col1 as the key and Col2 as
     * the value.
     */
    public void createVarsTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `VarsData` ( `Col1` VARCHAR, `Col2` VARCHAR, `Col3` VARCHAR, `Col4` VARCHAR )";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Returns Col2 of the first matching row, or "" when the key is absent. When one key has
     * several rows there is no ORDER BY, so SQLite decides which row comes first.
     */
    public String getVar(String key) {
        String query = "SELECT Col2 FROM VarsData WHERE Col1=?";
        SQLiteDatabase db = getReadableDatabase();
        String value = "";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
        if (cursor.moveToNext()) {
            value = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return value;
    }

    /**
     * Deletes every row for the key and then inserts one, so getVar afterwards sees exactly this
     * value. A null key or value is stored as the text "null".
     */
    public void setVar(String key, String value) {
        String deleteSql = "DELETE FROM VarsData WHERE Col1=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql, new Object[]{String.valueOf(key)});
        String insertSql = "INSERT INTO VarsData (Col1, Col2) VALUES(?, ?)";
        db.execSQL(insertSql, new Object[]{String.valueOf(key), String.valueOf(value)});
        db.close();
    }

    /**
     * Deletes only the exact key/value pair before inserting it. The pair is never duplicated, and
     * other values under the same key remain, which is the several-values-per-key shape that
     * getFavoritePhrases reads.
     */
    public void replaceVarPair(String key, String value) {
        String deleteSql = "DELETE FROM VarsData WHERE Col1=? And Col2 = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql, new Object[]{String.valueOf(key), String.valueOf(value)});
        String insertSql = "INSERT INTO VarsData (Col1, Col2) VALUES(?, ?)";
        db.execSQL(insertSql, new Object[]{String.valueOf(key), String.valueOf(value)});
        db.close();
    }

    /**
     * Removes only rows that match both key and value; other values for the same key stay.
     */
    public void deleteVar(String key, String value) {
        String deleteSql = "DELETE FROM VarsData WHERE Col1=? AND Col2 = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql, new Object[]{String.valueOf(key), String.valueOf(value)});
        db.close();
    }

    /**
     * Returns every value stored under the fixed key FAV_PHRASE_TOPIC, with no ORDER BY.
     */
    public ArrayList<String> getFavoritePhrases() {
        String query = "SELECT Col2 FROM VarsData WHERE Col1 = 'FAV_PHRASE_TOPIC'";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return list;
    }

    public ArrayList<String> getMp3Words(int examType) {
        String query = "SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'";
        if (examType == 0) {
            query = query.replace("@TABLE@", "mostcommon_result");
        } else if (examType == 1) {
            query = query.replace("@TABLE@", "ielts_academic_result");
        } else if (examType == 2) {
            query = query.replace("@TABLE@", "toeic_result");
        } else if (examType == 3) {
            query = query.replace("@TABLE@", "toefl_result");
        } else if (examType == 4) {
            query = query.replace("@TABLE@", "kidwords_result");
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Always deletes any bookmark for this lesson and exam type first. As a result, bookmark=true
     * replaces it with a fresh row and bookmark=false simply removes it. For examType 1 or 2 the
     * content column is saved as an empty string.
     */
    public void saveBookmark(FavoriteLesson lesson, boolean bookmark, int examType) {
        String lessonContent = lesson.content;
        if (examType == 1 || examType == 2) {
            lessonContent = "";
        }

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM bookmarks WHERE lesson_id = " + String.valueOf(lesson.lessonId)
                + " AND exam_type = " + String.valueOf(examType));
        if (bookmark) {
            String insertSql = "INSERT INTO bookmarks (lesson_id, title, content, audio, exam_type, vocab, quiz) VALUES (?, ?, ?, ?, ?, ?, ?)";
            db.execSQL(insertSql, new Object[]{
                    lesson.lessonId,
                    lesson.title,
                    lessonContent,
                    lesson.audio,
                    examType,
                    lesson.vocab,
                    lesson.quiz
            });
        }
        db.close();
    }

    /**
     * Returns the string "1" when at least one row matches the lesson and exam type, else "0";
     * saveBookmark leaves at most one such row.
     */
    public String isBookmarked(int lessonId, int examType) {
        String sql = "SELECT COUNT(*) FROM bookmarks WHERE lesson_id = " + String.valueOf(lessonId)
                + " AND exam_type = " + examType;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count > 0 ? "1" : "0";
    }

    /**
     * Reads every slang row and passes the columns to SlangEntry by position: Slang, Definition,
     * Example, Etymology, Synonyms.
     */
    public ArrayList<SlangEntry> getSlangs() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<SlangEntry> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(
                "SELECT Slang, Definition, Example, Etymology, Synonyms FROM Slangs",
                null);
        while (cursor.moveToNext()) {
            list.add(new SlangEntry(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4)));
        }
        cursor.close();
        db.close();
        return list;
    }
}
