/*
 * Lists the short lessons of a topic in a searchable ListView and lets the user open a lesson,
 * after an interstitial ad when one is loaded, and download or delete each lesson's audio.
 * onCreate reads the intent extras, loads lessons for LessonType 0, builds the adapter and
 * restores the last-read position, which onResume refreshes. Each row carries its Lesson as the
 * view tag, and the row and download click listeners read it back. Downloads go through the system
 * DownloadManager with one DownloadProgress thread each, which records percent in downloadProgress
 * keyed by row position. LessonType 99 changes both how rows look and how a lesson opens.
 */
package com.norvotia.englishspeaking.activities;

import model.Lesson;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norvotia.englishspeaking.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.database.EnglishSpeakingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShortLessonLookupVC extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Fetched in onCreate and shared with DownloadProgress threads, which query it by download id.
     */
    DownloadManager downloadManager;
    /**
     * Percent from 0 to 100 per row position, written by DownloadProgress threads and read by
     * ProgressUpdateRunnable; keys are the positions passed to startDownload.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<Integer, Integer>();
    ListView lessonList;
    private AdView adView;
    private EditText searchBox;
    private String topic;
    private Lesson selectedLesson;
    private ShortLessonAdapter adapter;
    private boolean favoriteMode;
    /**
     * Stays -1 until loadLastReadId runs; scrollToLastRead skips negative values.
     */
    private int lastReadId = -1;
    private InterstitialAd interstitialAd;
    private ArrayList<Lesson> lessons = new ArrayList<Lesson>();
    private int selectedPosition = -1;

    /**
     * Bound to each row's download button, whose tag is the row's Lesson set in getView; the
     * lesson's audioDownloaded flag decides between starting a download and confirming a delete.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final Lesson lesson = (Lesson) v.getTag();
            if (!lesson.audioDownloaded) { // start download
                startDownload(lesson, lesson.position, true, true);
            } else { // delete downloaded

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                String fileName = EnglishSpeakingUtils.getFileName(lesson.audioUrl);
                                // Builds the same external-files path that startDownload writes to
                                // and isDownloaded checks, so the delete removes the file the
                                // row's icon reflects.
                                deleteLocalFile(getExternalFilesDir(null).getPath() + "/" + EnglishSpeakingUtils.americanEnglishKey + "/" + fileName);
                                v.setBackgroundResource(R.drawable.cloud_download); // change Icon
                                // Clearing the flag and the text lets the next getView show the
                                // cloud icon and no percent.
                                lesson.audioDownloaded = false;
                                lesson.progressText = "";

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                dialog.dismiss();

                                break;
                        }
                    }
                };

                {
                    // Both buttons share one listener, which tells them apart by its which
                    // argument.
                    new AlertDialog.Builder(ShortLessonLookupVC.this, R.style.MyAlertDialogStyle)
                            .setMessage("Do you want to remove this lesson's audio?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            }
        }
    };

    private View.OnClickListener rowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            handleRowClick(v);
        }
    };

    /**
     * Selects the row one above the last-read lesson so an earlier row shows above it. Index 5
     * gives selection 4; index 0 stays 0. Indexes come from the list the adapter shows, which is
     * the filtered one while a search is active.
     */
    private void scrollToLastRead() {

        if (lastReadId >= 0) {

            for (int i = 0; i < adapter.getCount(); i++) {

                if (adapter.getItem(i).id == this.lastReadId) {

                    int pos = i - 1;

                    if (pos < 0) pos = 0;
                    lessonList.setSelection(pos);

                    break;
                }
            }
        }
    }

    /**
     * The stored key is the topic prefixed with SHORT_STORY_, so each topic keeps its own
     * last-read lesson.
     */
    private void loadLastReadId() {

        lastReadId = EnglishSpeakingUtils.newsDb
                .getLastLessonId("SHORT_STORY_" + topic);
    }

    /**
     * Returns the attached row when the position is on screen, otherwise a new view built by the
     * adapter that is not part of the list. With first visible 10 and 8 children the last is 17:
     * position 12 gives child 2, position 20 a fresh view.
     */
    final View getViewAtPosition(int position, ListView listview) {

        final int firstListItemPosition = listview.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listview.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {

            return listview.getAdapter().getView(position, null, listview);

        } else {

            final int childIndex = position - firstListItemPosition;
            return listview.getChildAt(childIndex);
        }
    }

    /**
     * Loads asynchronously; interstitialAd stays null until onAdLoaded, so row clicks before then
     * open the lesson directly.
     */
    private void loadInterstitialAd() {

        try {

            String adID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(ShortLessonLookupVC.this, adID, adRequest,
                    new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {

                            interstitialAd = ad;
                        }
                    });

        } catch (Exception ex) {
        }
    }

    /**
     * Adds an AdView sized by EnglishSpeakingUtils.getAdSize to the adViewContainer and starts
     * loading it; a failed load or an error during setup hides it.
     */
    private void loadBannerAd() {

        try {

            LinearLayout adContainerView = findViewById(R.id.adViewContainer);
            adView = new AdView(this);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Code to be executed when an ad request fails.
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView.setVisibility(View.VISIBLE);
                }
            });

            // Shown before the load; the listener hides it again if the request fails.
            adView.setVisibility(View.VISIBLE);
            adContainerView.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
            adView.setAdSize(adSize);

            // Start loading the ad in the background.
            adView.loadAd(adRequest);

        } catch (NoClassDefFoundError ex) {

            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch;
            // adView is still null when setup failed before it was created.
            if (adView == null) return;

            adView.setVisibility(View.GONE);

        } catch (Exception ex) {

            if (adView == null) return;

            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds a new adapter: the unfiltered one wraps the lessons list itself, the
     * filtered one a new list, so row positions follow whichever list is shown.
     */
    private void applyFilter(boolean filtered, String search) {

        try {

            if (filtered) {
                ArrayList<Lesson> filteredLessons = searchLessons(search);
                adapter = new ShortLessonAdapter(this, R.layout.row_shortlesson,
                        filteredLessons);
                lessonList.setAdapter(adapter);
            } else {
                adapter = new ShortLessonAdapter(this, R.layout.row_shortlesson,
                        lessons);
                lessonList.setAdapter(adapter);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing without a loaded ad, which handleRowClick checks first; the lesson then opens
     * only from the dismiss or failed-to-show callback.
     */
    private void showInterstitial() {

        // Show the ad if it's ready.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    interstitialAd = null;
                    openLesson();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show: the lesson opens at once.
                    interstitialAd = null;
                    openLesson();
                }

                // Clearing the field once the ad shows sends later row clicks straight to
                // openLesson, since the ad is loaded only in onCreate.
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    interstitialAd = null;
                }
            });

            interstitialAd.show(this);
        }
    }

    /**
     * Opens the detail screen for selectedLesson; ids of 0 or less open nothing. For LessonType 99
     * the lesson's own type picks the screen and the LessonType passed on: 1 goes to
     * ConversationDetailVC, 2 sends 0, 3 sends 8, 4 sends 1, 5 sends 2, and any other type opens
     * nothing.
     */
    private void openLesson() {

        Intent intent;
        try {

            if (selectedLesson.id > 0) {

                if (getIntent().getExtras().getInt("LessonType") != 99) {

                    // Marked read before the extras are built, so Read is always true here and the
                    // row takes the read styling when next drawn.
                    selectedLesson.read = true;

                    intent = new Intent(this, ShortLessonDetailVC.class);
                    intent.putExtra("LessonID", selectedLesson.id);
                    intent.putExtra("LessonType", getIntent().getExtras().getInt("LessonType"));
                    intent.putExtra("Title", selectedLesson.title);
                    intent.putExtra("content_path", selectedLesson.contentPath);
                    intent.putExtra("audio_url", selectedLesson.audioUrl);
                    intent.putExtra("Topic", topic);
                    intent.putExtra("Read", selectedLesson.read);

                } else {

                    switch (selectedLesson.type) {

                        case 1:

                            intent = new Intent(this, ConversationDetailVC.class);
                            intent.putExtra("LessonID", selectedLesson.id);
                            // This case starts its activity itself and returns, skipping the
                            // shared startActivity below.
                            startActivity(intent);
                            return;

                        case 2:

                            intent = new Intent(this, ShortLessonDetailVC.class);
                            intent.putExtra("LessonID", selectedLesson.id);
                            intent.putExtra("LessonType", 0);
                            intent.putExtra("Title", selectedLesson.title);
                            intent.putExtra("content_path", selectedLesson.contentPath);
                            intent.putExtra("audio_url", selectedLesson.audioUrl);

                            break;

                        case 3:

                            intent = new Intent(this, ShortLessonDetailVC.class);
                            intent.putExtra("LessonID", selectedLesson.id);
                            intent.putExtra("LessonType", 8);

                            break;

                        case 4:

                            intent = new Intent(this, ShortLessonDetailVC.class);
                            intent.putExtra("LessonID", selectedLesson.id);
                            intent.putExtra("LessonType", 1);

                            break;

                        case 5:

                            intent = new Intent(this, ShortLessonDetailVC.class);
                            intent.putExtra("LessonID", selectedLesson.id);
                            intent.putExtra("LessonType", 2);

                            break;

                        default:

                            return;
                    }
                }

                startActivity(intent);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Asks for RECORD_AUDIO with request code 1 only when it is not yet granted; startDownload
     * returns without downloading, so the button must be pressed again after granting.
     */
    private void requestAudioPermission() {

        String[] permissions = new String[]{
                "android.permission.RECORD_AUDIO"};

        boolean hasPermissions = EnglishSpeakingUtils.hasPermissions(this, permissions);

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Returns true whenever the file existed before delete was called, and false when there was no
     * file.
     */
    private boolean deleteLocalFile(String path) {

        File file = new File(path);
        if (file.exists()) {
            file.delete();
            return true;
        }

        return false;
    }

    /**
     * The clicked view's tag is the Lesson bound in getView; notifyDataSetChanged redraws the rows
     * before the lesson opens.
     */
    private void handleRowClick(View v) {

        selectedLesson = (Lesson) v.getTag();
        selectedPosition = selectedLesson.position;
        adapter.notifyDataSetChanged();

        // With an ad loaded, the lesson opens from the ad's dismiss or failed-to-show callback
        // instead of here.
        if (interstitialAd != null) {
            showInterstitial();
        } else {
            openLesson();
        }
    }

    /**
     * Before enqueuing, requires a network connection and RECORD_AUDIO permission, and refuses
     * when a pending, running or paused download has the same file name, compared without regard
     * to case. Each enqueued download gets its own DownloadProgress thread.
     */
    private void startDownload(Lesson lesson, int position, boolean message, boolean curConnFlag) {

        try {

            if (!EnglishSpeakingUtils.isNetworkConnected(this)) {

                EnglishSpeakingUtils.showMessageDialog(this, "Network unavailable!");
                return;
            }

            String[] permissions = new String[]{
                    "android.permission.RECORD_AUDIO"};

            boolean hasPermissions = EnglishSpeakingUtils
                    .hasPermissions(this, permissions);

            if (!hasPermissions) // Request permissions
            {
                requestAudioPermission();
                return;
            }

            String url = lesson.audioUrl;
            String fileName = EnglishSpeakingUtils.getFileName(url);

            // Subfolder under the app's external files dir; isDownloaded and the delete path use
            // the same folder.
            String path = "/"
                    + EnglishSpeakingUtils
                    .americanEnglishKey;

            boolean isDownloading = false;

            // pending, running or paused downloads
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_PENDING
                    | DownloadManager.STATUS_RUNNING
                    | DownloadManager.STATUS_PAUSED);
            Cursor cur = downloadManager.query(query);
            int col = cur.getColumnIndex(DownloadManager.COLUMN_URI);
            // Once a match sets isDownloading, the first test keeps it true for every later row:
            // with queued a.mp3, b.mp3, c.mp3 and file b.mp3 the result is true.
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {

                if (isDownloading == true || fileName.equalsIgnoreCase(EnglishSpeakingUtils.getFileName(cur.getString(col)))) {
                    isDownloading = true;
                } else {
                    isDownloading = false;
                }
            }

            cur.close();

            if (!isDownloading) {

                Uri downloadUri = Uri.parse(url);

                DownloadManager.Request request = new DownloadManager.Request(
                        downloadUri);
                // Wi-Fi or mobile data, but not while roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(lesson.title);
                request.setDescription("Downloading");
                request.setDestinationInExternalFilesDir(this,
                        path, fileName);

                long downloadId = downloadManager.enqueue(request);

                // Built here on the UI thread because its constructor reads the row's views; the
                // polling then runs on the new thread.
                final DownloadProgress progress = new DownloadProgress(this, position, downloadId,
                        lesson);

                (new Thread(progress)).start();

            } else {

                EnglishSpeakingUtils.showMessageDialog(this,
                        "This file is being downloaded.");
            }

        } catch (Exception e) {

            // Any failure here, including from the query or the enqueue, shows a retry message
            // instead of propagating.
            EnglishSpeakingUtils.showMessageDialog(this,
                    "Error. Please download again.");
        }
    }

    /**
     * Checks the same folder startDownload writes to.
     */
    private boolean isDownloaded(String audioFileName) {

        String filePath = getExternalFilesDir(null).getPath() + "/"
                + EnglishSpeakingUtils.americanEnglishKey + "/" + audioFileName;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Blank or whitespace-only text returns the full lessons list itself; otherwise a
     * case-insensitive substring match on the title, so "cat" matches "The Cat Sat".
     */
    private ArrayList<Lesson> searchLessons(String word) {

        if (word.trim().isEmpty())
            return this.lessons;

        ArrayList<Lesson> filteredLessons = new ArrayList<Lesson>();

        for (Lesson lesson : lessons) {

            if (lesson.title.toLowerCase().contains(word.toLowerCase()))
                filteredLessons.add(lesson);
        }

        return filteredLessons;
    }

    /**
     * Only the back control is handled: it hides the keyboard and closes the screen.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.relBack:

                EnglishSpeakingUtils.hideKeyboard(this);
                finish();

                break;

            default:

                break;
        }
    }

    /**
     * Reads Topic, Favorite and LessonType from the launching intent's extras, which must be
     * present. Lessons are loaded before applyFilter builds the first adapter, and that adapter
     * exists before scrollToLastRead walks it.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.avc_shortlessonlookup);

        findViewById(R.id.relBack)
                .setOnClickListener(this);

        topic = getIntent().getExtras().getString("Topic");

        lessonList = (ListView) findViewById(R.id.lstList);
        searchBox = (EditText) findViewById(R.id.txtSearch);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Whitespace-only text still takes the filtered branch, where searchLessons hands
                // back the full list.
                if (s.length() != 0) {
                    applyFilter(true, s.toString());
                } else {
                    applyFilter(false, "");
                }
            }
        });

        // Hides the keyboard on any touch and returns false, so the list still scrolls and rows
        // still get clicks.
        lessonList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {

                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception ex) {
                }

                return false;
            }
        });

        favoriteMode = false;
        if (getIntent().getExtras().getInt("Favorite") == 1)
            favoriteMode = true;

        EnglishSpeakingUtils.initTalkDb(this);
        EnglishSpeakingUtils.initNewsDb(this);

        // load lessons
        if (getIntent().getExtras().getInt("LessonType") != 99) {

            if (getIntent().getExtras().getInt("LessonType") == 0) {

                // Ids of stories already read are passed to the loader along with the list file
                // and the topic.
                ArrayList<Integer> readLessonIDs = EnglishSpeakingUtils.newsDb
                        .getShortStoryLessonIds();

                lessons = EnglishSpeakingUtils
                        .loadSentencesWithFlags(this,
                                "data/stories_easy_list.txt",
                                topic, readLessonIDs);

                // Each story's audio URL and text path come from its id: id 3 gives
                // ".../stories/story_3.mp3" and "data/stories/3.txt".
                for (int i = 0; i < lessons.size(); i++) {
                    lessons.get(i).audioUrl = "http://audio.example/stories/story_" + lessons.get(i).id + ".mp3";
                    lessons.get(i).contentPath = "data/stories/" + lessons.get(i).id + ".txt";
                }
            }
        }

        applyFilter(false, "");

        // Set after the first adapter exists but before any download click can reach
        // startDownload.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        loadLastReadId();
        scrollToLastRead();

        // AD
        if (EnglishSpeakingUtils.getHideAds(this) == 0) {

            loadInterstitialAd();

            if (getIntent().getExtras().getInt("LessonType") !=
                    99)

                loadBannerAd();
        }
    }

    @Override
    protected void onResume() {

        // Re-reads the last-read id and redraws, so the highlight and the scroll position follow
        // the stored value each time the screen returns.
        super.onResume();

        try {

            // update last read id
            loadLastReadId();
            scrollToLastRead();
            if (adapter != null)
                adapter.notifyDataSetChanged();

        } catch (Exception ex) {
        }
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {

        public TextView titleText;
        public ImageButton downloadButton;
        public TextView progressText;
        public RelativeLayout textContainer;
    }

    /**
     * Keeps its own reference to the list passed in, so getView reads the same list the
     * ArrayAdapter counts.
     */
    private class ShortLessonAdapter extends ArrayAdapter<Lesson> {

        private ArrayList<Lesson> lessons;

        public ShortLessonAdapter(Context context, int resourceId,
                                  ArrayList<Lesson> shortLessons) {
            super(context, resourceId, shortLessons);
            this.lessons = shortLessons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            ViewHolder holder;

            // Listeners are attached only when a row is inflated; recycled rows just get new tags,
            // which point the shared listeners at the current Lesson.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_shortlesson, null);

                holder = new ViewHolder();
                holder.titleText = (TextView) v.findViewById(R.id.toptext);
                holder.titleText
                        .setOnClickListener(rowClickListener);

                holder.downloadButton = (ImageButton) v
                        .findViewById(R.id.btn_download);
                holder.downloadButton
                        .setOnClickListener(downloadClickListener);

                holder.progressText = (TextView) v
                        .findViewById(R.id.text_progress);

                holder.textContainer = (RelativeLayout) v
                        .findViewById(R.id.relText);
                holder.textContainer
                        .setOnClickListener(rowClickListener);

                // set holder as tag
                v.setTag(holder);

            } else
                holder = (ViewHolder) v.getTag();

            // set data in row
            Lesson lesson = this.lessons.get(position);
            if (lesson != null) {
                // Records the index within this adapter's list, which is the filtered index while
                // a search is active; downloads and their progress are keyed by it.
                lesson.position = position;

                holder.titleText.setTag(lesson);
                holder.textContainer.setTag(lesson);
                // set tag
                holder.downloadButton.setTag(lesson);

                holder.progressText.setText(lesson.progressText);

                // Only the text before the first | is shown: "Cat|Gato" shows Cat.
                String content[] = lesson.title.split("\\|");
                holder.titleText.setText(content[0]);

                if (getIntent().getExtras().getInt("LessonType") != 99) {

                    // Styling is applied in layers: bold blue on white by default, then a green
                    // background for the last-read lesson, then normal weight and a light blue for
                    // read lessons, which keeps the green background.
                    boolean lastRead = (lesson.id == lastReadId) ? true
                            : false;

                    holder.titleText.setTypeface(null, Typeface.BOLD);
                    holder.titleText.setTextColor(Color.rgb(33, 105, 206));
                    v.setBackgroundColor(Color.WHITE);

                    if (lastRead) {
                        holder.titleText.setTextColor(Color.rgb(32, 37, 206));
                        v.setBackgroundColor(Color.rgb(208, 255, 208));
                    }

                    if (lesson.read) {
                        holder.titleText.setTypeface(null, Typeface.NORMAL);
                        holder.titleText.setTextColor(Color.parseColor("#87B5F3"));
                    }

                    // The disk check runs once per Lesson; after that audioDownloaded changes only
                    // through downloads and deletes.
                    if (lesson.audioChecked == false) {
                        if (isDownloaded(EnglishSpeakingUtils
                                .getFileName(lesson.audioUrl))) {
                            lesson.audioDownloaded = true;
                        }

                        lesson.audioChecked = true;
                    }

                    // reset button style
                    holder.downloadButton
                            .setBackgroundResource(R.drawable.cloud_download);
                    // A recycled row may carry the previous lesson's icon, hence the reset to
                    // cloud_download above; downloaded audio switches it to delete_file.
                    if (lesson.audioDownloaded) { // downloaded, change
                        // button style

                        holder.downloadButton
                                .setBackgroundResource(R.drawable.delete_file);
                    }

                } else {

                    // LessonType 99 rows hide the button area, so no download or delete is
                    // offered.
                    v.findViewById(R.id.relButtons)
                            .setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
    }
}
