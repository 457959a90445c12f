/*
 * Tests the chat rows drawn by MessageAdapter inside a ChatActivity opened for market 3 with
 * messages stored beforehand. Covered are the delete action, which a recent message stored with
 * isadmin false offers, and what a confirmed delete removes. Also covered is that a reused row
 * holder resets its views for each message. The last test downloads a tapped picture into
 * KShare/Received, keeps a message whose name holds path steps from writing outside that folder,
 * and opens the zoom screen. The server answers per path from the replies map.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.answer;
import static com.nornerix.kshare.TestSupport.json;
import static com.nornerix.kshare.TestSupport.layout;
import static com.nornerix.kshare.TestSupport.request;
import static com.nornerix.kshare.TestSupport.store;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.adapters.MessageAdapter;
import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.SaveSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class MessageAdapterTest {
    /**
     * Sent and Received, the folders the adapter reads and writes, sit under this KShare folder on
     * external storage.
     */
    final File kshare = new File(Environment.getExternalStorageDirectory(), "KShare");
    final Map<String, MockResponse> replies = new HashMap<>();
    MockWebServer server;

    @Before
    public void start() throws Exception {
        SaveSharedPreference.setApiToken(RuntimeEnvironment.getApplication(), "tok");
        // The Sent folder must exist for the test to place the file that a delete is expected to
        // remove.
        new File(kshare, "Sent").mkdirs();
        server = TestSupport.startServer();
        answer(server, replies);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The list is laid out again before each lookup, because clicks and downloads rebind its rows.
     */
    static View row(ChatActivity activity, int position) {
        RecyclerView list = activity.recyclerView;
        layout(list);
        return list.getChildAt(position);
    }

    @Test
    public void aFreshOwnMessageIsDeletedAfterConfirmingAndAnOlderOneOffersNoDelete() throws Exception {
        // The current time is formatted the same way as stored times, so message 9 counts as
        // recent while the 2020 message counts as old.
        String now = new SimpleDateFormat("dd/MM/yyyy hh:mm aa").format(new Date());
        store(9, "own.jpg", 1, false, 3, now, 0);
        store(10, "old", 0, false, 3, "01/01/2020 10:00 AM", 0);
        File local = new File(kshare, "Sent/own.jpg");
        // A one-byte file whose name matches message 9's text stands for the picture that was
        // sent.
        Files.write(local.toPath(), new byte[]{1});
        replies.put("api/deletesms", json("{\"status\":\"success\"}"));
        ChatActivity activity = ChatActivityTest.open("3", "");

        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.textview_delete).getVisibility());
        View delete = row(activity, 0).findViewById(R.id.textview_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Deletion finishes off the main thread. Only message 9 goes, along with its Sent file,
        // while message 10 stays.
        waitFor(() -> db.getMessage(9) == null);
        assertFalse(local.exists());
        assertNotNull(db.getMessage(10));
        assertEquals("Sms will deleted in 15-20 seconds", ShadowToast.getTextOfLatestToast());
        assertTrue(request(server, "api/deletesms").getBody().readUtf8().contains("id=9"));
    }

    @Test
    public void aReusedOwnRowShowsOnlyWhatItsNewMessageHas() throws Exception {
        store(13, "fresh", 0, false, 3, new SimpleDateFormat("dd/MM/yyyy hh:mm aa").format(new Date()), 0);
        store(14, "old.jpg", 1, false, 3, "01/01/2020 10:00 AM", 0);
        store(15, "old", 0, false, 3, "01/01/2020 10:00 AM", 0);
        ChatActivity activity = ChatActivityTest.open("3", "");
        MessageAdapter adapter = activity.messageAdapter;
        // One holder is bound to three positions in turn, as a RecyclerView does when it reuses a
        // row. Each bind must set the delete, text and picture visibility again rather than keep
        // the previous message's settings.
        MessageAdapter.MyViewHolder row = adapter.createViewHolder(activity.recyclerView, 2);

        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.textview_delete.getVisibility());
        // Position 1 is the old picture message: no delete and no text view.
        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.textview_delete.getVisibility());
        assertEquals(View.GONE, row.textview_message.getVisibility());
        // Position 2 is old text, so the text shows and the picture view left from position 1 is
        // hidden.
        adapter.bindViewHolder(row, 2);
        assertEquals(View.VISIBLE, row.textview_message.getVisibility());
        assertEquals(View.GONE, row.textview_image.getVisibility());
    }

    @Test
    public void aTappedPictureDownloadsIntoReceivedThenOpensZoomedAndAPathNameReachesNoOutsideFile() throws Exception {
        store(11, "pic.png", 1, true, 3, "01/01/2020 10:00 AM", 0);
        // From KShare/Received, two ".." steps lead to the external storage root, where
        // outside.png is written with the bytes 7, 7.
        store(12, "../../outside.png", 1, false, 3, "01/01/2020 10:00 AM", 0);
        File outside = new File(Environment.getExternalStorageDirectory(), "outside.png");
        Files.write(outside.toPath(), new byte[]{7, 7});
        // A real PNG from the app's resources is served for uploads/pic.png, so the saved file can
        // be decoded.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_sent.png").toPath());
        replies.put("uploads/pic.png", new MockResponse().setBody(new Buffer().write(png)));
        final ChatActivity activity = ChatActivityTest.open("3", "");

        ImageView escaped = row(activity, 1).findViewById(R.id.textview_image);
        // Both picture rows start with the download icon, since neither file is in Received yet.
        assertEquals(R.drawable.ic_action_download, shadowOf(escaped.getDrawable()).getCreatedFromResId());
        ImageView image = row(activity, 0).findViewById(R.id.textview_image);
        assertEquals(R.drawable.ic_action_download, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The first tap downloads. The test waits until the saved file is as long as the served
        // PNG.
        image.performClick();
        final File received = new File(kshare, "Received/pic.png");
        waitFor(() -> received.length() == png.length);
        // The row is fetched again after the rebind, and it now shows the picture instead of the
        // download icon.
        image = row(activity, 0).findViewById(R.id.textview_image);
        assertNotEquals(R.drawable.ic_action_download, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The outside file still holds its two bytes, so the path in message 12's name wrote
        // nothing there.
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(outside.toPath()));

        // Once the picture is saved, a tap opens ZoomInZoomOut. Building that activity from the
        // intent shows it loads the picture into its image view.
        image.performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomInZoomOut.class.getName(), zoom.getComponent().getClassName());
        ZoomInZoomOut zoomed = Robolectric.buildActivity(ZoomInZoomOut.class, zoom).setup().get();
        assertNotNull(zoomed.imageView.getDrawable());
    }
}
