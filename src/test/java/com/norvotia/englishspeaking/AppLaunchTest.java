/*
 * Launches the app through the manifest's launcher filter and dumps the visible text of the
 * resulting screen. The activity class is found by querying the package manager for MAIN/LAUNCHER,
 * loaded by name and driven through setup with the same explicit intent. The main looper is then
 * drained so that work posted during startup has run. The recursive print walk collects text from
 * the view tree, expanding list rows through their adapter. The test passes when the dump contains
 * the app's menu title.
 */
package com.norvotia.englishspeaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * Starts the app the way Android does: the launcher activity is resolved from the manifest's
 * MAIN/LAUNCHER filter, built and taken through its lifecycle; then what the screen shows is
 * printed. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherStartsAndShowsTheMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity is expected; more than one, or none, fails here before
        // anything is built.
        assertEquals(1, launchers.size());
        String name = launchers.get(0).activityInfo.name;
        // Making the intent explicit gives the activity the same component an Android launch would
        // set.
        main.setClassName(context, name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        // setup takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Idling runs work the activity posted during its lifecycle, so text it sets afterwards is
        // in the dump.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        System.out.println("== " + name + " ==\n" + screen);
        assertTrue(screen.toString().contains("Speak Like A Native"));
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with everything
     * under it.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // List rows are built from the adapter, one per item, so every item is printed whether or
        // not the list has laid it out.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
