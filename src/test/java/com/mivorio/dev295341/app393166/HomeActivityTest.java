/*
 * Checks the home list against the parallel arrays home_titles and home_classes. Row i must show
 * title i, and a tap on it must start the activity named by class i. The Email14683 entry starts a
 * SENDTO intent built from its string resources instead.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsEverySectionAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Resources res = home.getResources();
        String[] titles = res.getStringArray(R.array.home_titles);
        String[] classes = res.getStringArray(R.array.home_classes);
        ListView list = home.findViewById(R.id.home_list);
        // Titles and classes are paired by index, so both arrays must have the same length.
        assertEquals(titles.length, classes.length);
        assertEquals(titles.length, list.getAdapter().getCount());

        for (int i = 0; i < titles.length; i++) {
            // Populates the rows again on each pass so that getChildAt returns a view for row i.
            shadowOf(list).populateItems();
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
            shadowOf(list).performItemClick(i);
            // Takes the intent the tap started, so each pass sees only its own tap.
            Intent started = shadowOf(home).getNextStartedActivity();
            if (classes[i].equals(Email14683.class.getName())) {
                assertEquals(Intent.ACTION_SENDTO, started.getAction());
            } else {
                assertEquals(classes[i], started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void emailEntrySendsThePresetMail() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Resources res = home.getResources();
        ListView list = home.findViewById(R.id.home_list);
        // The row is found by class name, so the test keeps working if the arrays are reordered.
        int position = java.util.Arrays.asList(res.getStringArray(R.array.home_classes)).indexOf(Email14683.class.getName());

        shadowOf(list).performItemClick(position);

        Intent mail = shadowOf(home).getNextStartedActivity();
        String address = res.getString(R.string.Email14683_address);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is everything after the colon, which must be
        // the bare address.
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(res.getString(R.string.Email14683_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(res.getString(R.string.Email14683_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
