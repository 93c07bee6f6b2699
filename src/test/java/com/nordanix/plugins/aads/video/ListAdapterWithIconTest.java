/*
 * Checks that ListAdapterWithIcon shows each string as a Button built from the given row layout,
 * with the matching drawable id as its left compound icon. An id of 0 or null gives no icon, and a
 * reused row has its text and icon replaced, so no icon from an earlier row remains.
 */
package com.nordanix.plugins.aads.video;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterWithIconTest {

    @Test
    public void eachStringIsAButtonWithItsIconOnTheLeft() {
        Context context = RuntimeEnvironment.getApplication();
        // The row layout and icon are found by name because the test resources are looked up at
        // run time.
        int row = context.getResources().getIdentifier("test_icon_row", "layout", context.getPackageName());
        int icon = context.getResources().getIdentifier("video_ads_tapjoy", "drawable", context.getPackageName());
        ListAdapterWithIcon adapter = new ListAdapterWithIcon(context, row);
        assertEquals(0, adapter.getCount());

        // The two lists are matched by position: icon, then 0, then null, against three labels.
        adapter.updateData(Arrays.asList(icon, 0, null), Arrays.<CharSequence>asList("Tapjoy", "None", "Null"));
        assertEquals(3, adapter.getCount());

        Button first = (Button) adapter.getView(0, null, null);
        assertEquals("Tapjoy", first.getText().toString());
        assertNotNull(first.getCompoundDrawables()[0]);

        // Passing the first row as convertView reuses that same Button and clears the icon it had.
        Button reused = (Button) adapter.getView(1, first, null);
        assertSame(first, reused);
        assertEquals("None", reused.getText().toString());
        assertNull(reused.getCompoundDrawables()[0]);
        assertNull(((Button) adapter.getView(2, null, null)).getCompoundDrawables()[0]);
    }
}
