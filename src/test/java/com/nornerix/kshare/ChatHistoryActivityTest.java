/*
 * Checks that the chat history screen shows one row per market that has stored messages, and that
 * tapping a row opens ChatActivity2 for that market. Messages go straight into the local database
 * through TestSupport.store. The activity is built with Robolectric, and the test idles the main
 * looper until the list's adapter is set before it counts rows.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.layout;
import static com.nornerix.kshare.TestSupport.store;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryActivityTest {

    @Test
    public void listsOneRowPerMarketWithMessagesAndATapOpensItsReadOnlyChat() throws Exception {
        // Three messages fall in two markets: sids 1 and 2 in market 3 and sid 3 in market 4, so
        // two rows are expected. store names each market "Market " plus its id, which gives the
        // titles checked below.
        store(1, "a", 0, false, 3, "01/01/2020 10:00 AM", 0);
        store(2, "b", 0, true, 3, "01/01/2020 10:00 AM", 0);
        store(3, "c", 0, false, 4, "01/01/2020 10:00 AM", 0);
        final ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class).setup().get();
        // The adapter is attached only once loading is done, so the count waits for it.
        waitFor(() -> history.recyclerView.getAdapter() != null);
        assertEquals(2, history.recyclerView.getAdapter().getItemCount());

        // Measuring and laying out the list at 480 by 1600 makes it create its row views; before
        // that getChildAt(0) has no row to click.
        layout(history.recyclerView);
        history.recyclerView.getChildAt(0).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(ChatActivity2.class.getName(), intent.getComponent().getClassName());
        // The first row is market 3, so its name travels in the "uname" extra.
        assertEquals("Market 3", intent.getExtras().get("uname"));

        final ChatActivity2 chat = Robolectric.buildActivity(ChatActivity2.class, intent).setup().get();
        waitFor(() -> chat.recyclerView.getAdapter() != null);
        assertEquals("Market 3", chat.getSupportActionBar().getTitle());
        // Market 3 holds sids 1 and 2, and both count whatever their isadmin flag.
        assertEquals(2, chat.recyclerView.getAdapter().getItemCount());
    }
}
