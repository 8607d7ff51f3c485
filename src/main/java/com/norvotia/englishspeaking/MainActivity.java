package com.norvotia.englishspeaking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvotia.englishspeaking.fragments.ContentListFragment;
import com.norvotia.englishspeaking.fragments.HomeFragment;
import com.norvotia.englishspeaking.fragments.SlangFragment;
import com.norvotia.englishspeaking.fragments.VocabFragment;
import com.norvotia.englishspeaking.fragments.WordSetFragment;
import com.norvotia.englishspeaking.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Single activity that shows the drawer's top-level fragment in R.id.frame and stacks sub-level
 * fragments from launchFragment on top. It listens to its own back stack so the toolbar icon stays
 * in step.
 */
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener
{

    // Index  Purpose
    // 0      Home
    // 1      American Listening
    // 2      Conversations[1]
    // 3      Conversations[2]
    // 4      Vocabulary
    // 5      Slang
    // 6      Hangman
    public static int selectedIndex = 0;

    // tag of the fragment currently shown
    public static String TAG = "home";
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private View navHeader;
    private ImageView headerImage;
    private Toolbar toolbar;
    // app drawer
    private ActionBarDrawerToggle drawerToggle;
    // titles for the item selected (part of toolbar)
    private String[] navTitles;
    // thread handler for loading fragments
    private Handler handler;
    // check for returning to home when at a different Level 1
    private boolean returnToHomeOnBack = true;
    // flag checks if the BACK button has been already pressed once
    boolean doubleBackToExitPressedOnce = false;


    /**
     * Writes the asset to dest, replacing any file there. An IOException from open, read or write
     * reaches the caller, and a partly written dest is deleted so that the next start copies it
     * again.
     */
    private void copyAsset(Context context, String filename, String dest) throws IOException
    {
        try (InputStream in = context.getAssets().open(filename);
             OutputStream out = new FileOutputStream(dest))
        {
            copyStream(in, out);
            out.flush();
        } catch (IOException e)
        {
            new File(dest).delete();
            throw e;
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 5 * 1024 = 5120-byte chunks.
        byte[] buffer = new byte[5 * 1024];
        int length;
        // For a non-empty buffer, read returns -1 at end of stream, which ends the loop.
        while ((length = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Enable the drawer indicator, which allows the drawer to open by tapping toolbar
     */
    private void showDrawerIndicator()
    {
        // Swaps the toolbar state back from showBackArrow. These two methods must stay mirror
        // images.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // enable action bar app icon and behave as action to toggle nav drawer
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();

        // tap listener for navigation icon to open drawer
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            // Setting this listener replaces the one installed by showBackArrow.
            @Override
            public void onClick(View view)
            {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Enable the back arrow for the action bar, which returns to the parent menu level
     */
    private void showBackArrow()
    {
        // The arrow calls onBackPressed, so a toolbar tap follows the same drawer, home-return and
        // exit rules as the BACK key.
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // enable tap listener for back button to simulate return key tap
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
    }


    /**
     * Create external directories for content types and copy the bundled databases to the files directory
     */
    private void createDataDirectories()
    {
        // Each directory is created only when absent, so running this on every launch leaves
        // existing content alone. The result of mkdirs is not checked.
        File file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_1);

        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_2);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_3);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_4);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_5);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_6);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_7);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_8);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_9);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_10);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_11);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_12);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_13);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_14);
        if (!file.exists())
        {
            file.mkdirs();
        }

        file = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_DIR_15);
        if (!file.exists())
        {
            file.mkdirs();
        }

        // numbered directories 0 to 4
        for (int i = 0; i <= 4; i++)
        {
            // Creates the prefix followed by 0 through 4, five directories in all.
            File levelDir = new File(getExternalFilesDir(null), AppConfig.EXTERNAL_INDEXED_DIR_PREFIX + i);
            if (!levelDir.exists())
            {
                levelDir.mkdirs();
            }
        }

        // copy SQLite databases to the files directory
        final Context context = getApplicationContext();


        // check if sqLite exists. If not, copy it from the assets
        String path = getApplicationContext().getFilesDir().getPath() + File.separator + "englishtalk4.db";
        File f = new File(path);

        // Copied only when absent, so a file already at this path is never replaced by the bundled
        // asset.
        if (!f.exists())
        {
            try
            {
                copyAsset(context, "data/englishtalk4.db", path);
            } catch (IOException e)
            {
                // The error is only printed and startup continues without this database file.
                e.printStackTrace();
            }
        }

        // check if sqLite exists. If not, copy it from the assets
        path = getApplicationContext().getFilesDir().getPath() + File.separator + "words2.db";
        f = new File(path);
        if (!f.exists())
        {
            try
            {
                copyAsset(context, "data/words2.db", path);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // check if sqLite exists. If not, copy it from the assets
        path = getApplicationContext().getFilesDir().getPath() + File.separator + "news3.db";
        f = new File(path);
        if (!f.exists())
        {
            try
            {
                copyAsset(context, "data/news3.db", path);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /***
     * Load the navigation menu header background image
     */
    private void loadHeaderImage()
    {
        headerImage.setImageResource(R.drawable.navheader);
    }


    /**
     * Displays selected fragment from nav drawer
     */
    private void showSelectedFragment()
    {
        // select the correct menu drawer item
        checkSelectedNavItem();

        // update title bar based on selected menu item
        applyNavTitle();

        // check if fragment exists
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
        // A fragment already under TAG is reused only when no sub-level fragment was opened. After
        // launchFragment the frame holds the sub-level fragment, so the top-level one must be
        // rebuilt.
        if (fragment != null && !AppConfig.subFragmentOpened)
        {

            // fragment exists, user only needs to see drawer close
            drawerLayout.closeDrawers();
            return;
        }

        // reset flag
        AppConfig.subFragmentOpened = false;

        // clear the entire back stack
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // runnable that creates and shows the fragment
        Runnable onDrawerClose = new Runnable()
        {
            // Runs on the next handler turn, after this method returns. TAG is read at that point,
            // so it must still hold the selection's tag.
            @Override
            public void run()
            {
                // open fragment based on the selected item
                Fragment newFragment = createFragmentForSelection();

                // open fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // set animation
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Added under TAG so the findFragmentByTag check above finds it on the next
                // selection.
                transaction.replace(R.id.frame, newFragment, TAG);
                transaction.commitAllowingStateLoss();
            }
        };

        // load the fragment through the handler
        handler.post(onDrawerClose);

        drawerLayout.closeDrawers();

        // check to see if we need to redraw toolbar
        invalidateOptionsMenu();

        // display back arrow everywhere except home
        if (selectedIndex != 0)
        {
            // Every non-home selection shows the arrow even with an empty back stack, so BACK
            // there returns to home.
            showBackArrow();
        } else
        {
            showDrawerIndicator();
        }
    }


    /**
     * Creates fragment based on which navigation drawer item is selected
     */
    private Fragment createFragmentForSelection()
    {
        // Cases must match the indexes set in the navigation listener. Any other value gives
        // HomeFragment.
        switch (selectedIndex)
        {
            case 0:
                // home
                return new HomeFragment();

            // list_type is not the drawer index. Index 1 passes 0, while indexes 2 and 3 pass 2
            // and 3.
            case 1:
                // American Listening
                Bundle bundle = new Bundle();
                // passed to ListFragment to identify the list type to load
                bundle.putInt("list_type", 0);
                // title to use in ActionBar
                bundle.putString("title", "American Listening");
                // whether titles from DB are bold
                bundle.putBoolean("bold_text", true);
                // whether each title from the db is one line
                bundle.putBoolean("one_title", true);
                ContentListFragment contentListFragment = new ContentListFragment();
                contentListFragment.setArguments(bundle);
                return contentListFragment;

            case 2:
                // Conversations [1]
                bundle = new Bundle();
                // passed to ListFragment to identify the list type to load
                bundle.putInt("list_type", 2);
                // title to use in ActionBar
                bundle.putString("title", "Conversations [1]");
                // whether titles from DB are bold
                bundle.putBoolean("bold_text", false);
                // whether each title from the db is one line
                bundle.putBoolean("one_title", false);
                contentListFragment = new ContentListFragment();
                contentListFragment.setArguments(bundle);
                return contentListFragment;

            case 3:
                // Conversations [2]
                bundle = new Bundle();
                // passed to ListFragment to identify the list type to load
                bundle.putInt("list_type", 3);
                // title to use in ActionBar
                bundle.putString("title", "Conversations [2]");
                // whether titles from DB are bold
                bundle.putBoolean("bold_text", false);
                // whether each title from the db is one line
                bundle.putBoolean("one_title", false);
                // open fragment
                contentListFragment = new ContentListFragment();
                contentListFragment.setArguments(bundle);
                return contentListFragment;

            case 4:
                // vocab list
                bundle = new Bundle();
                // Key names and values must match what the receiving fragment reads.
                bundle.putInt("Level", 0);
                VocabFragment vocabFragment = new VocabFragment();
                vocabFragment.setArguments(bundle);
                return vocabFragment;

            case 5:
                // Slang
                return new SlangFragment();

            case 6:
                // WordSet
                bundle = new Bundle();
                bundle.putInt("wordset", 0);
                WordSetFragment wordSetFragment = new WordSetFragment();
                wordSetFragment.setArguments(bundle);
                return wordSetFragment;

            default:
                return new HomeFragment();
        }
    }


    /**
     * Updates the page title to match the app drawer selection
     */
    private void applyNavTitle()
    {
        // set toolbar title
        getSupportActionBar().setTitle(navTitles[selectedIndex]);
    }


    /**
     * Sets the correct item on the navigation drawer
     */
    private void checkSelectedNavItem()
    {
        // Items are taken by position, so the first seven menu items must follow the selectedIndex
        // order. navTitles is indexed the same way.
        navigationView.getMenu().getItem(selectedIndex).setChecked(true);
    }

    /**
     * Called once in onCreate
     * Sets up the navigation view listener and the drawer toggle
     */
    private void setupNavigation()
    {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                // check to see which item was being clicked
                switch (item.getItemId())
                {
                    // Each index is paired with the tag its fragment is stored under.
                    case R.id.nav_home:
                        selectedIndex = 0;
                        // set the TAG
                        TAG = "home";
                        break;

                    case R.id.nav_listening:
                        selectedIndex = 1;
                        TAG = "listening";
                        break;

                    case R.id.nav_conversation_1:
                        selectedIndex = 2;
                        TAG = "conversation1";
                        break;

                    case R.id.nav_conversation_2:
                        selectedIndex = 3;
                        TAG = "conversation2";
                        break;

                    case R.id.nav_vocab:
                        selectedIndex = 4;
                        TAG = "vocab";
                        break;

                    case R.id.nav_slang:
                        selectedIndex = 5;
                        TAG = "slang";
                        break;

                    case R.id.nav_hangman:
                        selectedIndex = 6;
                        TAG = "hangman";
                        break;

                    // Store, privacy and rate items start another activity and return early. The
                    // selection, title and fragment stay unchanged.
                    case R.id.nav_more_apps:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("market://search?q=pub:ExampleApps"));
                        MainActivity.this.startActivity(browserIntent);
                        return true;

                    case R.id.nav_privacy_policy:
                        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy-site.example/eprivacy/aeprivacy.html"));
                        MainActivity.this.startActivity(browserIntent);
                        return true;

                    case R.id.nav_rate_us:
                        Intent gotomarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norvotia.englishspeaking"));
                        startActivity(gotomarket);
                        return true;

                    default:
                        selectedIndex = 0;
                        break;
                }

                if (item.isChecked())
                {
                    item.setChecked(false);
                } else
                {
                    item.setChecked(true);
                }
                item.setChecked(true);

                showSelectedFragment();

                return true;
            }
        });

        // allow the drawer to open and close
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer)
        {

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // no extra handling
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // no extra handling
                super.onDrawerClosed(drawerView);
            }
        };
        // setting the actionbarToggle to drawer layout
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }


    /**
     * Called from the fragment to launch a new fragment (Level 2)
     *
     * @param c          - Class to instantiate
     * @param fragTag    - TAG for identifying the fragment
     * @param fragBundle - bundle of arguments for the temp fragment
     */
    public void launchFragment(final Class c, final String fragTag, final Bundle fragBundle)
    {
        Runnable action = new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // Needs a public no-argument constructor. Any failure here, including the
                    // cast, is caught below and nothing is shown.
                    Fragment fragment = (Fragment) c.newInstance();
                    // set flag so the next drawer selection recreates its fragment
                    AppConfig.subFragmentOpened = true;

                    // set the TAG
                    TAG = fragTag;

                    // set any RunTime arguments
                    if (fragBundle != null)
                        fragment.setArguments(fragBundle);

                    // open fragment
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // set animation
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.addToBackStack(fragTag);
                    transaction.replace(R.id.frame, fragment, TAG);
                    transaction.commitAllowingStateLoss();


                } catch (Exception e)
                {
                    // error creating the new fragment
                }

            }
        };

        // Posted like the drawer path, so the fragment appears after the caller returns.
        handler.post(action);
    }

    /**
     * Titles for this activity are managed from this class
     * Called from the fragment when the title needs to change
     *
     * @param title - Passed form fragment
     */
    public void setActionBarTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Called when the fragment back stack changes
     */
    @Override
    public void onBackStackChanged()
    {
        // adjust the navigation icon based on the back stack
        syncNavigationIcon();
    }

    /**
     * Called when the toolbar up button is used
     *
     * @return always true
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Shows the back arrow when the back stack has entries or a non-home item is selected,
     * otherwise the drawer indicator
     */
    public void syncNavigationIcon()
    {
        // detect if the fragment exists in the backstack
        boolean fragExists = (getSupportFragmentManager().getBackStackEntryCount() > 0) || (selectedIndex > 0);

        // adjust the back arrow based on whether a fragment exists
        if (fragExists)
            showBackArrow();
        else
            showDrawerIndicator();
    }

    /**
     * Override physical BACK key to manage fragment backstack and return to
     * home fragment from any other drawer item
     */
    @Override
    public void onBackPressed()
    {
        try
        {

            // Checked in this order: open drawer, then return to home, then the double-press exit
            // on home, then the default back handling.
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
            {
                // close the open drawer
                drawerLayout.closeDrawers();
                return;
            }

            // true if returning to HOME when BACK pressed
            if (returnToHomeOnBack && getSupportFragmentManager().getBackStackEntryCount() <= 0 && selectedIndex != 0)
            {
                // Resetting TAG with the index makes showSelectedFragment look up the home
                // fragment rather than the last sub-level tag.
                selectedIndex = 0;
                TAG = "home";
                showSelectedFragment();
                return;
            } else if (getSupportFragmentManager().getBackStackEntryCount() <= 0 && selectedIndex == 0)
            {
                // exit the app completely
                if (doubleBackToExitPressedOnce)
                {
                    // exit app
                    super.onBackPressed();
                    return;
                }

                // A second BACK within the 2000 ms window exits. After that the flag clears and
                // the toast shows again.
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        doubleBackToExitPressedOnce = false;

                    }
                }, 2000);

            } else
            {
                // Reached with entries on the back stack, or with an empty stack away from home
                // when returnToHomeOnBack is false.
                super.onBackPressed();
            }

        } catch (Exception e)
        {
            // error here
        }
    }

    /**
     * Called once when the activity is created
     * Sets up the navigation and loads the home fragment unless the state is restored
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The toolbar must become the support action bar before showSelectedFragment and the show
        // methods call getSupportActionBar().
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created before setupNavigation and showSelectedFragment because both paths post to it.
        handler = new Handler();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Navigation view header
        navHeader = navigationView.getHeaderView(0);
        headerImage = navHeader.findViewById(R.id.img_header_bg);

        // load toolbar titles from string resources for using in ActionBar
        navTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        // load header image
        loadHeaderImage();

        // initializing navigation menu
        setupNavigation();

        // On restore the fragments come back from saved state, and selectedIndex and TAG keep
        // their static values.
        if (savedInstanceState == null)
        {
            // load home fragment by default
            selectedIndex = 0;
            TAG = "home";
            // The fragment itself is built in a posted runnable, so it runs only after onCreate
            // returns. By then createDataDirectories and AppConfig.init below have already run.
            showSelectedFragment();

        }

        createDataDirectories();

        // detect whenever FragmentManager's backstack is changing
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // sync the top nav bar with the fragment back stack
        syncNavigationIcon();

        AppConfig.init(this);

        AppConfig.manager.initialize();

        StartupHelper.init(this);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int index = selectedIndex;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
