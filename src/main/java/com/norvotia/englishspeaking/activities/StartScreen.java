/*
 * Serves as the app's home screen: it fills a list of learning sections that each open their own
 * activity, and wires a remove-ads button and a share button. On creation it also creates the
 * app's data folders, copies bundled database files from assets when they are absent, opens the
 * database helpers, initialises the downloader, starts a billing connection and requests ad
 * consent. The billing path connects, queries in-app purchases and stores a hide-ads flag through
 * EnglishSpeakingUtils that other screens read. The startup consent check and the consent form
 * callback both lead to one guarded ad-SDK initialisation.
 */
package com.norvotia.englishspeaking.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotia.englishspeaking.R;
import com.google.android.gms.ads.MobileAds;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.downloader.PRDownloader;

import app.database.EnglishSpeakingUtils;

public class StartScreen extends AppCompatActivity implements View.OnClickListener, PurchasesUpdatedListener {

    private ListView listView;
    private MenuAdapter menuAdapter;
    private BillingClient billingClient;
    private ConsentInformation consentInformation;
    /**
     * Set the first time initMobileAds runs, so the ad SDK is initialised at most once even when
     * both the startup check and the consent form callback find that ads may be requested.
     */
    private final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    /**
     * Holds the rows in display order; the adapter shows this same list.
     */
    private ArrayList<HomeMenuItem> menuItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startscreen);

        try {
            // Sets the navigation bar colour on API 26 and above; any exception from the window
            // call is swallowed so the screen still opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setNavigationBarColor(Color.parseColor("#18CCBC"));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.parseColor("#18CCBC"));
            }
        } catch (Exception e) {

        }
        // The list must be looked up before buildMenuItems runs, because that method attaches the
        // adapter to it.
        this.listView = findViewById(R.id.lstMenu);

        buildMenuItems();

        // A row tap resolves the item at the tapped position and dispatches on its menuId.
        this.listView.setOnItemClickListener((parent, view, position, id) -> onMenuItemSelected(parent, view, position, id));

        findViewById(R.id.btnRemoveAds).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);

        initBillingClient();

        // Folder creation and the asset database copy run before the database helpers below are
        // initialised and opened.
        createDataDirectories();

        EnglishSpeakingUtils.initTalkDb(this);
        EnglishSpeakingUtils.talkDb.open();

        EnglishSpeakingUtils.initNewsDb(this);
        EnglishSpeakingUtils.newsDb.open();
        EnglishSpeakingUtils.newsDb.prepare();

        PRDownloader.initialize(this);

        // Consent runs last, and its result decides whether the ad SDK is initialised.
        initConsent();
    }

    private void onMenuItemSelected(AdapterView parent, View view, int position, long id) {
        HomeMenuItem item = (HomeMenuItem) listView.getItemAtPosition(position);
        openMenuItem(item);
    }

    /**
     * Called after the consent form closes or is skipped. The FormError is not examined; only
     * whether ads may now be requested matters.
     */
    private void onConsentUpdated(FormError error) {
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
    }

    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, f -> onConsentUpdated(f));
    }

    /**
     * Used as the failure callback of the consent update. The failure is dropped, and
     * initConsent's own canRequestAds check still runs.
     */
    private static void ignoreConsentError(FormError f) {

    }

    /**
     * Builds the fifteen rows shown on the home screen. The first argument is the menuId that
     * openMenuItem switches on, so a new row needs a matching case there or tapping it does
     * nothing.
     */
    private void buildMenuItems() {
        menuItems = new ArrayList<>();
        menuItems.add(new HomeMenuItem(16, R.drawable.speaklikeanative, "Speak Like A Native", "54 Daily Topics and 2000+ Sentences for everyday conversations.", false));
        menuItems.add(new HomeMenuItem(21, R.drawable.sentence_quiz, "Sentence Quizzes", "Improve your ability to speak and write sentences.", false));
        menuItems.add(new HomeMenuItem(1, R.drawable.listening, "Listening Practice", "Knowledge and short stories", false));
        menuItems.add(new HomeMenuItem(14, R.drawable.shortconvo, "Short Conversations", "Short Conversations for Beginners.", true));
        menuItems.add(new HomeMenuItem(18, R.drawable.learn_grammar, "Learn English Grammar", "Adjectives, Adverbs, Articles, Nouns, etc.", true));
        menuItems.add(new HomeMenuItem(20, R.drawable.reading_test, "Reading Tests", "Enhance comprehension and assess language proficiency effectively.", true));
        menuItems.add(new HomeMenuItem(19, R.drawable.word_finder, "Find Words From Meaning", "Memorize and understand vocabulary.", true));
        menuItems.add(new HomeMenuItem(4, R.drawable.vocabulary, "Vocabulary Learning", "Most commonly used vocabulary", true));
        menuItems.add(new HomeMenuItem(10, R.drawable.sentences, "Daily Sentences", "Most commonly used sentences in daily life.", false));
        menuItems.add(new HomeMenuItem(15, R.drawable.sentencebuilder, "Complete The Sentence", "Build sentences from missing words.", false));
        menuItems.add(new HomeMenuItem(17, R.drawable.sentencebuilder2, "Sentence Builder", "Listen and build sentences from shuffled words.", false));
        menuItems.add(new HomeMenuItem(5, R.drawable.slang, "American Slang", "200+ American Slang", true));
        menuItems.add(new HomeMenuItem(6, R.drawable.hangmanicon, "Hangman [Vocabulary]", "Keep the man safe.", false));
        menuItems.add(new HomeMenuItem(12, R.drawable.vocablistening, "Listen & Dictation [Vocabulary]", "Listen and build the vocabulary.", true));
        menuItems.add(new HomeMenuItem(99, R.drawable.remove_ads_icon, "Remove Ads", "Remove ads permanently.", true));

        // Overwrites each row's constructor value with strict alternation by position: index 0
        // gets false, index 1 gets true, index 2 gets false, and so on. As a result, the second
        // row, Sentence Quizzes, is drawn with the alternate colours.
        boolean isRow2 = false;
        for (HomeMenuItem item : menuItems) {
            item.alternateRow = isRow2;
            isRow2 = !isRow2;
        }

        menuAdapter = new MenuAdapter(this, R.layout.row_home, menuItems);
        listView.setAdapter(menuAdapter);
    }

    /**
     * Binds HomeMenuItem rows to the row_home layout and stripes the list with two colour pairs.
     */
    private class MenuAdapter extends ArrayAdapter<HomeMenuItem> {
        private ArrayList<HomeMenuItem> items;

        public MenuAdapter(Context context, int textViewResourceId, ArrayList<HomeMenuItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the ListView supplies one, and inflates a new one
            // only when none is available.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_home, null);
            }
            HomeMenuItem item = items.get(position);
            if (item != null) {
                ImageView imageView = (ImageView) v.findViewById(R.id.img_icon);
                imageView.setBackgroundResource(item.iconResId);

                TextView txtTitle = (TextView) v.findViewById(R.id.txt_title);
                txtTitle.setText(item.title);

                TextView txtSubtitle = (TextView) v.findViewById(R.id.txt_subtitle);
                txtSubtitle.setText(item.subtitle);

                // The primary colours are applied on every bind before the alternate check. A
                // recycled view may still carry the alternate colours from the row it showed
                // before.
                v.findViewById(R.id.relContent).setBackgroundColor(Color.rgb(101, 142, 205));
                v.findViewById(R.id.bar1).setBackgroundColor(Color.rgb(83, 181, 205));

                if (item.alternateRow) {
                    v.findViewById(R.id.relContent).setBackgroundColor(Color.rgb(72, 117, 170));
                    v.findViewById(R.id.bar1).setBackgroundColor(Color.rgb(119, 202, 132));
                }
            }
            return v;
        }
    }

    /**
     * Plain holder for one home-screen row; alternateRow is the only field changed after
     * construction.
     */
    private class HomeMenuItem {

        public int menuId;
        public int iconResId;
        public String title;
        public String subtitle;
        public boolean alternateRow;

        public HomeMenuItem(int menuId, int iconResId, String title, String subtitle, boolean alternateRow) {
            this.menuId = menuId;
            this.iconResId = iconResId;
            this.title = title;
            this.subtitle = subtitle;
            this.alternateRow = alternateRow;
        }
    }

    /**
     * Maps a row's menuId to the activity it opens and adds extras for some targets. An id with no
     * case leaves the intent null, so nothing is started.
     */
    private void openMenuItem(HomeMenuItem item) {
        Intent i = null;
        switch (item.menuId) {
            case 21:
                i = new Intent(this, SpeakingQuizzesVC.class);
                break;
            case 16:
                i = new Intent(this, SpeakingTopicsVC.class);
                break;
            case 17:
                i = new Intent(this, DailySentencesVC.class);
                break;
            case 19:
                i = new Intent(this, FindWordViaClueVC.class);
                break;
            case 20:
                i = new Intent(this, ReadingTestsVC.class);
                break;
            case 1:
                i = new Intent(this, StoryTagsVC.class);
                break;
            case 14:
                i = new Intent(this, TopicsVC.class);
                break;
            case 18:
                i = new Intent(this, LessonLookupVC.class);
                i.putExtra("list_type", 3);
                break;
            case 4:
                i = new Intent(this, VocabListVC.class);
                break;
            case 5:
                i = new Intent(this, SlangVC.class);
                break;
            case 6:
                i = new Intent(this, HangmanVC.class);
                i.putExtra("wordset", 0);
                break;
            case 10:
                i = new Intent(this, SentenceTopicsVC.class);
                break;
            case 12:
                i = new Intent(this, VocabListeningTestVC.class);
                i.putExtra("wordset", 0);
                break;
            case 15:
                i = new Intent(this, SentenceQuizVC.class);
                i.putExtra("quiz_type", 0);
                break;
            case 99:
                i = new Intent(this, RemoveAdsVC.class);
                break;
        }
        if (i != null) {
            startActivity(i);
        }
    }

    /**
     * Handles the two header buttons; the remove-ads button opens the same screen as menu id 99.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.btnRemoveAds:
                intent = new Intent(this, RemoveAdsVC.class);
                startActivity(intent);
                break;
            case R.id.btnShare:
                shareApp();
                break;
        }
    }

    /**
     * requestConsentInfoUpdate reports back asynchronously. On success the consent form is loaded
     * and shown if required, and onConsentUpdated may then initialise ads.
     */
    private void initConsent() {
        ConsentRequestParameters consentRequestParameters = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                consentRequestParameters,
                () -> loadConsentForm(),
                e -> ignoreConsentError(e)
        );

        // The check also runs right away, using consent state kept from an earlier session, so ads
        // can start without waiting for the update. initMobileAds ignores any second call.
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
    }

    private void initMobileAds() {
        // getAndSet returns the previous value, so only the first caller sees false and proceeds.
        if (mobileAdsInitialized.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this);

    }

    /**
     * Builds a client with this activity as the purchase listener and connects. On a successful
     * setup it queries existing purchases.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is BillingResponseCode.OK. On any other result no query runs and
                // the stored hide-ads flag is left as it was.
                if (billingResult.getResponseCode() == 0) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks for purchases of the in-app product type and hands the result to handlePurchases.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (billingResult, list) -> handlePurchases(billingResult, list)
        );
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            return;
        }
        billingResult.getResponseCode();
    }

    /**
     * Scans the owned purchases for the first one in the PURCHASED state whose products include
     * the hide-ads key. Finding one sets the flag to 1; otherwise the flag is set to 0. Example: a
     * list holding only a pending purchase of that product fails the state check, so the flag
     * becomes 0 and StoryTagsVC keeps showing its banner.
     */
    private void handlePurchases(BillingResult billingResult, List purchases) {
        boolean hasUnlockPurchase = false;
        if (purchases != null && purchases.size() > 0) {
            for (Purchase p : (List<Purchase>) purchases) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getProducts().contains(EnglishSpeakingUtils.hideAdsKey)) {
                    hasUnlockPurchase = true;
                    EnglishSpeakingUtils.setHideAds(this, 1);
                    // An unacknowledged purchase is acknowledged here; the acknowledge result is
                    // not checked.
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams ackParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(ackParams, result -> ignoreBillingResult(result));
                    }
                    // Stops at the first match, so a duplicate purchase is neither processed nor
                    // acknowledged twice in one pass.
                    break;
                }
            }
        }

        // Also reached when the result list is null or empty, whatever the response code, which
        // resets the flag to 0.
        if (!hasUnlockPurchase) {
            EnglishSpeakingUtils.setHideAds(this, 0);
        }
    }

    private static void ignoreBillingResult(BillingResult result) {

    }

    /**
     * Builds a plain-text send intent with a subject and the store link, and wraps it in a chooser
     * titled Share App.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try this amazing app");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.norvotia.englishspeaking");
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, "Share App");
        // An ActivityNotFoundException from the chooser is swallowed, so the tap does nothing
        // instead of crashing.
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Creates each data folder under the app-specific external files directory when missing, then
     * copies three bundled database files into internal storage.
     */
    private void createDataDirectories() {
        File folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.learningSpeakingKey);
        if (!folder.exists()) {
            // mkdirs also creates any missing parent folders; its boolean result is not checked.
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.shortConvoKey);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.newsKey1);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.newsKey2);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.newsKey3);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.newsKey4);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.newsKey5);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingKey);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingKey1);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingKey2);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingKey3);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingNewsKey1);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingNewsKey2);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingNewsKey3);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingNewsKey4);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.recordingNewsKey5);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.sentencesKey);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Creates five folders named by videoPrefix followed by 0 through 4.
        for (int i = 0; i <= 4; i++) {
            folder = new File(getExternalFilesDir(null), EnglishSpeakingUtils.videoPrefix + i);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        // Copy the bundled databases out of the assets when they are missing
        Context ctx = getApplicationContext();
        String dbTargetFile = ctx.getFilesDir().getPath() + File.separator + "englishtalk5.db";
        File f = new File(dbTargetFile);
        // An existing file is never overwritten, so the copy happens once unless the file is later
        // removed. A failed copy is logged and startup continues.
        if (!f.exists()) {
            try {
                copyAssetToFile(ctx, "data/englishtalk5.db", dbTargetFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dbTargetFile = ctx.getFilesDir().getPath() + File.separator + "words2.db";
        f = new File(dbTargetFile);
        if (!f.exists()) {
            try {
                copyAssetToFile(ctx, "data/words2.db", dbTargetFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        dbTargetFile = ctx.getFilesDir().getPath() + File.separator + "news3.db";
        f = new File(dbTargetFile);
        if (!f.exists()) {
            try {
                copyAssetToFile(ctx, "data/news3.db", dbTargetFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites outFile with the full asset contents. A copy that fails partway is deleted, so the
     * next start copies it again.
     */
    private void copyAssetToFile(Context ctx, String asset, String outFile) throws IOException {
        // try-with-resources closes both streams before the catch block runs, so the partial
        // output file is already closed when it is deleted.
        try (InputStream in = ctx.getAssets().open(asset);
             OutputStream out = new FileOutputStream(outFile)) {
            copyStream(in, out);
            out.flush();
        } catch (IOException e) {
            new File(outFile).delete();
            throw e;
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Uses a 5120-byte buffer. read returns -1 at end of stream, which ends the loop, and each
        // write passes only the c bytes actually read.
        byte[] buffer = new byte[5 * 1024];
        int c;
        while ((c = in.read(buffer)) > 0) out.write(buffer, 0, c);
    }
}
