/*
 * Shows a searchable lesson list, opens a chosen lesson in the detail screen, and downloads or
 * deletes each lesson's audio. onCreate fills the list from a list file chosen by list_type.
 * updateList then wraps the full list, or a title-filtered copy, in a new ConversationAdapter, and
 * each keystroke repeats this. The last-opened lesson id is read on create and on each resume, and
 * the list scrolls to it. Download taps enqueue with DownloadManager and start a DownloadTask
 * thread that reports back through downloadProgress.
 */
package com.norvotia.englishspeaking.activities;

import model.Lesson;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norvotia.englishspeaking.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.database.EnglishSpeakingUtils;
import app.database.LessonDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen that lists lessons for the "list_type" extra. Lessons are built here only for types 1, 2
 * and 3. Types 0 to 3 also choose the last-lesson key and the extras sent to the detail screen.
 */
public class LessonLookupVC extends AppCompatActivity implements OnClickListener {

    EditText searchBox;
    /**
     * Package-private because DownloadTask and UpdateProgress read it to find on-screen rows by
     * adapter position.
     */
    ListView listView;
    /**
     * DownloadTask polls this same instance for the progress of the id it was given.
     */
    DownloadManager downloadManager;
    /**
     * Full, unfiltered list; filterLessons and the unfiltered adapter both read it.
     */
    private ArrayList<Lesson> lessons;
    /**
     * Replaced, not updated, by each updateList call, so it holds the list currently shown;
     * scrollToSelected indexes into it.
     */
    private ConversationAdapter adapter;
    /**
     * Adapter position of the last tapped row, set in onRowSelected.
     */
    private int selectedPosition = -1;
    /**
     * Lesson id last opened under this list's key, or -1 when none is known; -1 makes
     * scrollToSelected do nothing.
     */
    private int selectedId = -1;
    /**
     * Suffix of the last-lesson key used when list_type is 0.
     */
    private String convoId;
    /**
     * Non-null only between a successful load and the moment the ad is shown or fails to show;
     * onRowSelected checks it to decide whether an ad comes first.
     */
    private InterstitialAd interstitialAd;
    /**
     * Kept in a field because the ad callbacks open the detail screen after onRowSelected has
     * returned.
     */
    private Lesson selectedLesson;

    @Override
    public void onClick(View view) {

        // Only the back control is handled: it hides the keyboard and then finishes; other ids are
        // ignored.
        int id = view.getId();

        if (id == R.id.relBack) {
            EnglishSpeakingUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avc_lessonlookup);

        // Runs before any use of EnglishSpeakingUtils.newsDb below.
        EnglishSpeakingUtils.initTalkDb(this);
        EnglishSpeakingUtils.initNewsDb(this);

        //Initializing
        listView = findViewById(R.id.lstList);
        searchBox = (EditText) findViewById(R.id.txtSearch);
        findViewById(R.id.relBack).setOnClickListener(this);

        // Every text change rebuilds the adapter: non-empty text filters by title, and empty text
        // restores the full list. Whitespace-only text takes the filter branch, but filterLessons
        // then returns the full list.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    updateList(true, s.toString());
                } else {
                    updateList(false, "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Hides the soft keyboard whenever the list is touched; returning false lets the ListView
        // still handle scrolling and clicks.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) LessonLookupVC.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {
                }
                return false;
            }
        });

        // Short conversations come from one shared list file loaded with the topic extra, and a
        // lesson counts as read when its id is among the ids newsDb returns.
        if (getIntent().getExtras().getInt("list_type") == 2) {

            ArrayList<Integer> readIds = EnglishSpeakingUtils.newsDb.getShortConvoLessonIds();

            lessons = EnglishSpeakingUtils.loadSentencesByLevel(this, "data/short_convo_list.txt", getIntent().getExtras().getString("topic"));

            // Audio name and transcript path both come from the lesson id, so id 7 maps to 7.mp3
            // and data/shortconvo/7.txt.
            for (int i = 0; i < lessons.size(); i++) {
                int topicId = getIntent().getExtras().getInt("topic_id");
                lessons.get(i).topicId = topicId;
                lessons.get(i).audioUrl = "http://audio.example/short_convo/" + lessons.get(i).id + ".mp3";
                lessons.get(i).contentPath = "data/shortconvo/" + lessons.get(i).id + ".txt";
                lessons.get(i).read = readIds.contains(lessons.get(i).id);
            }

        } else if (getIntent().getExtras().getInt("list_type") == 3) {

            // Grammar lessons use a fixed list file and level string and take their read flags
            // from a separate id list; topicId is not set for them.
            ArrayList<Integer> readIds = EnglishSpeakingUtils.newsDb.getGrammarLessonIds();
            lessons = EnglishSpeakingUtils.loadSentencesByLevel(this, "data/grammar_convo_list.txt", "Grammar");

            for (int i = 0; i < lessons.size(); i++) {
                lessons.get(i).audioUrl = "http://audio.example/short_convo_grammar/" + lessons.get(i).id + ".mp3";
                lessons.get(i).contentPath = "data/grammar/" + lessons.get(i).id + ".txt";
                lessons.get(i).read = readIds.contains(lessons.get(i).id);
            }

        } else if (getIntent().getExtras().getInt("list_type") == 1) {

            // Everyday conversations: one list file per topic_id, with a transcript and a vocabulary
            // notes file per lesson.
            int topicId = getIntent().getExtras().getInt("topic_id");
            // topic_id is part of the file name, so topic 3 reads data/everyday_convo_list_3.txt;
            // read is not filled in for this type.
            lessons = EnglishSpeakingUtils.loadSentencesByLevel(this, "data/everyday_convo_list_" + topicId + ".txt", "*");

            for (int i = 0; i < lessons.size(); i++) {
                lessons.get(i).topicId = topicId;
                lessons.get(i).audioUrl = "http://audio.example/everyday_convo/" + lessons.get(i).id + ".mp3";
                lessons.get(i).contentPath = "data/everydayconvo/" + lessons.get(i).id + ".txt";
                lessons.get(i).vocabPath = "data/everydayconvo/" + lessons.get(i).id + "_vocab.txt";
            }

        }
        // Shows the full list first; this also creates the adapter that scrollToSelected needs
        // just below.
        updateList(false, "");

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // selectedId has to be loaded before scrolling, since scrollToSelected matches rows
        // against it.
        loadSelectedId();
        scrollToSelected();
        // The ad is preloaded only when getHideAds returns 0; otherwise interstitialAd stays null
        // and row taps open the detail screen directly.
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {
            loadInterstitialAd();
        }
    }

    /**
     * Runs again after returning from the detail screen, so the last-lesson id and scroll position
     * are refreshed. notifyDataSetChanged redraws rows with the new selectedId and with any read
     * flags set in openLessonDetail.
     */
    @Override
    protected void onResume() {

        super.onResume();

        try {

            loadSelectedId();
            scrollToSelected();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Builds the key for getLastLessonId from list_type. Type 1 keys by topic_id and types 2 and 3
     * by the topic string, so list_type 2 with topic Travel gives SHORT_CONVO_Travel. Any other
     * type returns early, and any exception, such as missing extras, is swallowed; both leave
     * selectedId as it was.
     */
    private void loadSelectedId() {

        try {
            LessonDatabaseHelper helper = null;
            String topic = "";
            if (this.getIntent().getExtras().getInt("list_type") == 0) {
                helper = EnglishSpeakingUtils.newsDb;
                topic = "CONVO_1_" + convoId;
            } else if (this.getIntent().getExtras().getInt("list_type") == 1) {
                helper = EnglishSpeakingUtils.newsDb;
                topic = "EVERYDAY_CONVO_" + this.getIntent().getExtras().getInt("topic_id");
            } else if (this.getIntent().getExtras().getInt("list_type") == 2) {
                helper = EnglishSpeakingUtils.newsDb;
                topic = "SHORT_CONVO_" + this.getIntent().getExtras().getString("topic");
            } else if (this.getIntent().getExtras().getInt("list_type") == 3) {
                helper = EnglishSpeakingUtils.newsDb;
                topic = "GRAMMAR_" + this.getIntent().getExtras().getString("topic");
            } else {
                return;
            }

            selectedId = helper.getLastLessonId(topic);

        } catch (Exception ex) {
        }
    }

    /**
     * Positions the list one row above the selected lesson, so the lesson before it stays in view.
     * A selected lesson at index 4 gives setSelection(3), and index 0 clamps to 0. Indexes come
     * from the list the adapter shows, which is the filtered one while a search is active.
     */
    private void scrollToSelected() {
        if (selectedId >= 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).id == selectedId) {
                    int lastPos = i - 1;
                    if (lastPos < 0) {
                        lastPos = 0;
                    }
                    listView.setSelection(lastPos);
                    break;
                }
            }
        }
    }

    /**
     * Returns the live child view when pos is on screen. Otherwise it asks the adapter for a newly
     * inflated, detached row, and writes to that row do not reach the screen. Example: first
     * visible 10 with 6 children covers 10 to 15, so pos 12 gives child index 2.
     */
    final View getRowView(int pos, ListView lv) {
        final int firstListItemPosition = lv.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition
                + lv.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return lv.getAdapter().getView(pos, null, lv);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }

    /**
     * Loads asynchronously, and until onAdLoaded runs, taps skip the ad. It is loaded only from
     * onCreate, so after a failed load, or once the ad has been shown, this screen has no ad.
     */
    private void loadInterstitialAd() {

        try {
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A new adapter is built on each call; any exception is swallowed.
     */
    private void updateList(boolean filter, String searchText) {

        try {
            if (filter) {
                ArrayList<Lesson> filteredLessons = filterLessons(searchText);
                adapter = new ConversationAdapter(this, R.layout.row_conversation, filteredLessons);
                listView.setAdapter(adapter);
            } else {
                adapter = new ConversationAdapter(this, R.layout.row_conversation, lessons);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive substring match on the title that keeps list order, so "tRaV" matches "At
     * the Travel Agency". Blank or whitespace-only text returns the original list itself, not a
     * copy.
     */
    private ArrayList<Lesson> filterLessons(String searchText) {
        if (searchText.trim().isEmpty()) {
            return lessons;
        }
        ArrayList<Lesson> filteredLessons = new ArrayList<Lesson>();

        for (Lesson conversation : lessons) {
            if (conversation.title.toLowerCase().contains(searchText.toLowerCase())) {
                filteredLessons.add(conversation);
            }
        }

        return filteredLessons;
    }

    /**
     * Drops everything up to and including the first space, so "12. Greetings" becomes
     * "Greetings". With no space, indexOf gives -1 and the whole string is kept.
     */
    private String removeNumberPrefix(String input) {
        int index = input.indexOf(' ');
        return input.substring(index + 1);
    }

    /**
     * Holds a row's child views in the row tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageButton downloadButton;
        public TextView progressView;
    }

    /**
     * Keeps its own reference to the list it was given and indexes it directly in getView; that
     * list is either the full lessons list or a filtered copy.
     */
    private class ConversationAdapter extends ArrayAdapter<Lesson> {

        private ArrayList<Lesson> lessons;

        public ConversationAdapter(Context context, int textViewResourceId, ArrayList<Lesson> lessons) {
            super(context, textViewResourceId, lessons);
            this.lessons = lessons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder viewHolder;

            // New rows get their click listeners once; each listener finds its lesson through the
            // view's tag, which is reset on every bind below.
            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_conversation, null);

                viewHolder = new ViewHolder();

                viewHolder.titleView = (TextView) row.findViewById(R.id.toptext);
                viewHolder.titleView.setOnClickListener(rowClickListener);
                viewHolder.subtitleView = (TextView) row.findViewById(R.id.bottomtext);
                viewHolder.subtitleView.setOnClickListener(subtitleClickListener);
                viewHolder.downloadButton = (ImageButton) row.findViewById(R.id.btn_download);
                viewHolder.downloadButton.setOnClickListener(downloadClickListener);
                viewHolder.progressView = (TextView) row.findViewById(R.id.text_progress);
                row.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            Lesson conversation = lessons.get(position);

            if (conversation != null) {

                // Records the position in the list this adapter shows. Download taps later pass it
                // to DownloadTask and downloadProgress, so while filtering it is a filtered
                // position.
                conversation.position = position;
                viewHolder.titleView.setTag(conversation);
                viewHolder.subtitleView.setTag(conversation);
                viewHolder.downloadButton.setTag(conversation);
                // progressText lives on the lesson, not the row, so a recycled row shows the
                // percentage of the lesson it is now bound to.
                viewHolder.progressView.setText(conversation.progressText);

                // For list_type 0, only the part before the first "|" is shown, with its leading
                // number removed, so "3. Hello|extra" shows "Hello".
                if (getIntent().getExtras().getInt("list_type") == 0)
                    viewHolder.titleView.setText(removeNumberPrefix(conversation.title.split("\\|")[0]));
                else viewHolder.titleView.setText(conversation.title);

                viewHolder.subtitleView.setText(conversation.subtitle);
                boolean selected = conversation.id == selectedId;

                // Styles are reset to the defaults on every bind before the selected and read
                // overrides, so a recycled row does not keep another lesson's colors.
                viewHolder.titleView.setTypeface(null, Typeface.BOLD);
                viewHolder.titleView.setTextColor(Color.rgb(98, 103, 99));
                viewHolder.subtitleView.setTextColor(Color.parseColor("#A2A2A4"));
                row.setBackgroundColor(Color.WHITE);

                if (selected) {
                    viewHolder.titleView.setTextColor(Color.rgb(30, 82, 255));
                    row.setBackgroundColor(Color.rgb(208, 255, 208));
                }

                // Read styling comes after selection, so a selected lesson that is also read keeps
                // the highlight background but gets the grey title color.
                if (conversation.read) {
                    viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
                    viewHolder.titleView.setTextColor(Color.parseColor("#9CA3A3"));
                    viewHolder.subtitleView.setTextColor(Color.parseColor("#C7C7C9"));
                }

                // The file check runs once per lesson. After that, audioDownloaded is kept current
                // by UpdateProgress and the delete dialog rather than by the file system.
                if (!conversation.audioChecked) {
                    String fileName = EnglishSpeakingUtils.getFileName(conversation.audioUrl);
                    boolean downloaded = isAudioDownloaded(fileName);
                    if (downloaded) {
                        conversation.audioDownloaded = true;
                    }
                    conversation.audioChecked = true;
                }
                viewHolder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (conversation.audioDownloaded) {
                    viewHolder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            return row;
        }
    }

    /**
     * Title and subtitle taps are handled the same way.
     */
    private OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onRowSelected(v);
        }
    };

    private OnClickListener subtitleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onRowSelected(v);
        }
    };

    /**
     * The ad is shown first when one is loaded. In that case the detail screen opens from the
     * dismiss callback, or from the failed-to-show one.
     */
    private void onRowSelected(View v){

        // The tag is the lesson bound in getView, so this is the lesson the row currently shows.
        final Lesson lesson = (Lesson) v.getTag();
        selectedPosition = lesson.position;
        selectedLesson = lesson;

        if (interstitialAd != null) {
            showInterstitialAd();
        }else{
            openLessonDetail();
        }
    }

    /**
     * Asks for RECORD_AUDIO with request code 1, only if it is not already granted; callers return
     * without waiting for the answer.
     */
    private void requestRecordPermission() {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,

        };
        if (!EnglishSpeakingUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Each callback clears interstitialAd, so a loaded ad is shown at most once. Dismissal and
     * failure to show both go on to openLessonDetail, but onAdShowedFullScreenContent does not, so
     * the detail screen opens only after the ad closes.
     */
    private void showInterstitialAd(){

        if (interstitialAd != null) {

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    openLessonDetail();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    interstitialAd = null;
                    openLessonDetail();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });

            interstitialAd.show(this);
        }
    }

    /**
     * Every list type sends list_type, LessonID and Read. Type 1 adds paths, audio URL, topic_id
     * and title; types 2 and 3 send topic instead of topic_id. Types 2 and 3 also mark the lesson
     * read in memory, which shows once onResume redraws the rows. Read was put into the intent
     * before that, so it carries the state from before this visit. Any exception silently skips
     * opening.
     */
    private void openLessonDetail(){

        try {

            Intent intent = new Intent(LessonLookupVC.this, ConversationDetailVC.class);
            intent.putExtra("list_type", getIntent().getExtras().getInt("list_type"));
            intent.putExtra("LessonID", selectedLesson.id);
            intent.putExtra("Read", selectedLesson.read);

            if (getIntent().getExtras().getInt("list_type") == 1) {
                intent.putExtra("transcript_path", selectedLesson.contentPath);
                intent.putExtra("vocab_path", selectedLesson.vocabPath);
                intent.putExtra("audio_url", selectedLesson.audioUrl);
                intent.putExtra("topic_id", getIntent().getExtras().getInt("topic_id"));
                intent.putExtra("title", selectedLesson.title);
            } else if (getIntent().getExtras().getInt("list_type") == 2 || getIntent().getExtras().getInt("list_type") == 3) {
                selectedLesson.read = true;
                intent.putExtra("transcript_path", selectedLesson.contentPath);
                intent.putExtra("vocab_path", selectedLesson.vocabPath);
                intent.putExtra("audio_url", selectedLesson.audioUrl);
                intent.putExtra("topic", getIntent().getExtras().getString("topic"));
                intent.putExtra("title", selectedLesson.title);
            }
            startActivity(intent);

        } catch (Exception ex) {
        }
    }

    /**
     * Checks, in order, the network, the RECORD_AUDIO permission, and whether DownloadManager
     * already has a paused, pending or running download with the same file name. Only when all
     * three pass is a new download enqueued and a polling thread started.
     */
    private void startDownload(final Lesson conversation, int position, boolean scroll, boolean downloadBtn) {

        try {

            if (!EnglishSpeakingUtils.isNetworkConnected(LessonLookupVC.this)) {
                EnglishSpeakingUtils.showMessageDialog(LessonLookupVC.this, "Network unavailable!");
                return;
            }

            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,

            };
            // A missing permission ends the attempt after the request; the user has to tap
            // download again once it is granted.
            if (!EnglishSpeakingUtils.hasPermissions(LessonLookupVC.this, permissions)) {
                requestRecordPermission();
                return;
            }

            String audioUrl = conversation.audioUrl;
            String fileName = EnglishSpeakingUtils.getFileName(audioUrl);
            String saveDir = "/" + EnglishSpeakingUtils.americanEnglishKey;
            DownloadManager.Query query = new DownloadManager.Query();
            // The status constants are bit flags, so OR-ing them matches any of the three states.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                    DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(query);
            boolean downloading = false;
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            cursor.moveToFirst();
            // Compares file names, not full URIs, so two URLs ending in the same file name count
            // as the same download. Once the flag is true it stays true for the remaining rows.
            while (!cursor.isAfterLast()) {
                if (downloading == true || (fileName.equalsIgnoreCase(EnglishSpeakingUtils.getFileName(cursor.getString(columnIndex))))) {
                    downloading = true;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (!downloading) {

                Uri audioUri = Uri.parse(audioUrl);

                DownloadManager.Request request = new DownloadManager.Request(audioUri);
                // Mobile data and Wi-Fi are allowed, roaming is not.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle(conversation.title);
                request.setDescription("Downloading");
                // Saves into the americanEnglishKey folder under the app's external files dir, the
                // same path that isAudioDownloaded and the delete dialog use.
                request.setDestinationInExternalFilesDir(LessonLookupVC.this, saveDir, fileName);
                // enqueue returns the id that DownloadTask filters its queries by.
                long downloadId = downloadManager.enqueue(request);

                //Start download progress update thread
                Runnable updateTask = new DownloadTask(this, position, downloadId, conversation);
                Thread updateThread = new Thread(updateTask);
                updateThread.start();

            } else {
                EnglishSpeakingUtils.showMessageDialog(LessonLookupVC.this, "This file is being downloaded.");
            }

        } catch (Exception e) {
            // Any exception in the steps above ends here with this dialog, including one from
            // DownloadTask's constructor, which runs on this thread.
            EnglishSpeakingUtils.showMessageDialog(LessonLookupVC.this, "Error. Please download again.");
        }
    }

    private boolean isAudioDownloaded(String fileName) {
        // Only the file's existence is checked, not its size.
        String filePath = getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.americanEnglishKey + "/" + fileName;
        File file = new File(filePath);

        return file.exists();
    }

    /**
     * Percent complete keyed by adapter position; DownloadTask writes it from its worker thread
     * and UpdateProgress reads it on the UI thread.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<Integer, Integer>();

    /**
     * If the audio is not downloaded, starts a download. If it is, asks before deleting the local
     * file and then resets the icon, the flag and the progress text, so later binds show the cloud
     * icon again.
     */
    private OnClickListener downloadClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {

            final Lesson lesson = (Lesson) v.getTag();

            if (!lesson.audioDownloaded) {
                startDownload(lesson, lesson.position, true, true);
            } else {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String fileName = EnglishSpeakingUtils.getFileName(lesson.audioUrl);
                                String fullPath = getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.americanEnglishKey + "/" + fileName;
                                deleteLocalFile(fullPath);
                                v.setBackgroundResource(R.drawable.cloud_download);
                                lesson.audioDownloaded = false;
                                lesson.progressText = "";
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(LessonLookupVC.this, R.style.MyAlertDialogStyle);
                builder.setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        }
    };

    /**
     * Returns whether the file existed, not whether delete succeeded.
     */
    private boolean deleteLocalFile(String fullPath) {
        File file = new File(fullPath);
        if (file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }
}
