package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.layout;
import static com.nornerix.kshare.TestSupport.store;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    static ChatActivity open(String uid, String umshare) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("uid", uid).putExtra("uname", "Gold").putExtra("umshare", umshare);
        final ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> activity.recyclerView.getAdapter() != null);
        return activity;
    }

    @Test
    public void showsTitleAndTheStoredMessagesOfItsMarket() throws Exception {
        store(1, "hello", 0, true, 3, "01/01/2020 10:00 AM", 2);
        store(2, "hi", 0, false, 3, "01/01/2020 10:01 AM", 2);
        store(3, "elsewhere", 0, false, 4, "01/01/2020 10:02 AM", 0);

        ChatActivity activity = open("3", "");

        assertEquals("Gold", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.recyclerView;
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.textview_message)).getText().toString());
        assertNull(list.getChildAt(0).findViewById(R.id.user_reply_status));
        assertEquals("hi", ((TextView) list.getChildAt(1).findViewById(R.id.textview_message)).getText().toString());
        ImageView status = list.getChildAt(1).findViewById(R.id.user_reply_status);
        assertEquals(R.drawable.ic_read, shadowOf(status.getDrawable()).getCreatedFromResId());
    }
}
