/*
 * Tests the slang list. setUp installs the test databases and then starts SlangVC, so the single
 * test sees all six installed entries. It builds rows through the adapter and types into the
 * search box to check filtering by term.
 */
package com.norvotia.englishspeaking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.englishspeaking.R;
import com.norvotia.englishspeaking.TestDatabases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlangVCTest {
    private SlangVC activity;

    @Before
    public void setUp() throws Exception {
        TestDatabases.install();
        // setup() runs create, start and resume, so the list and its adapter exist before
        // findViewById.
        activity = Robolectric.buildActivity(SlangVC.class).setup().get();
    }

    @Test
    public void listsAllSlangWithLabelledFieldsAndSearchesByTerm() {
        ListView list = activity.findViewById(R.id.lstList);
        assertEquals(6, list.getAdapter().getCount());
        // Passing a null convertView makes getView build a fresh row, which works without the
        // ListView laying out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bail", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
        String body = ((TextView) row.findViewById(R.id.bottomtext)).getText().toString();
        assertTrue(body.contains("Definition: To leave suddenly."));
        assertTrue(body.contains("Example: "));
        assertTrue(body.contains("Etymology: "));
        // Each field gets a label; synonyms are joined with ", ".
        assertTrue(body.contains("Synonyms: split, take off"));

        EditText search = activity.findViewById(R.id.txtSearch);
        // "CH" matches two terms regardless of case, listed in the order asserted below.
        search.setText("CH");
        ListAdapter found = list.getAdapter();
        assertEquals(2, found.getCount());
        assertEquals("Chill", ((model.SlangEntry) found.getItem(0)).term);
        assertEquals("Couch potato", ((model.SlangEntry) found.getItem(1)).term);
        // An entry with no synonyms shows none.
        View couch = found.getView(1, null, list);
        assertFalse(((TextView) couch.findViewById(R.id.bottomtext)).getText().toString().contains("Synonyms"));

        search.setText("");
        // Clearing the search brings back all six entries.
        assertEquals(6, list.getAdapter().getCount());
    }
}
