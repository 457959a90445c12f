/*
 * Smoke test that EditActivityActivity runs through its full Robolectric lifecycle and that its
 * inflated layout has a LinearLayout at the root.
 */
package com.nornerix.kshare;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditActivityActivityTest {

    @Test
    public void opensWithItsLayout() {
        EditActivityActivity activity = Robolectric.buildActivity(EditActivityActivity.class).setup().get();
        // The activity's layout is attached under android.R.id.content, so child 0 is the root of
        // that layout.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
