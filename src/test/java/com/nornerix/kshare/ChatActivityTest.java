/*
 * Runs ChatActivity with Robolectric against a MockWebServer whose replies each test chooses by
 * path in the replies map. Messages are seeded and checked through DBHelper, and preferences hold
 * user id 7. The tests cover the stored list, sending text, failure paths, shared pictures,
 * gallery and camera picks through the crop screen, and the 15-second status cycle. The sharing
 * test swaps in its own dispatcher, so it sees the order of requests.
 */
package com.nornerix.kshare;

import static android.os.Looper.getMainLooper;
import static com.nornerix.kshare.TestSupport.answer;
import static com.nornerix.kshare.TestSupport.json;
import static com.nornerix.kshare.TestSupport.layout;
import static com.nornerix.kshare.TestSupport.message;
import static com.nornerix.kshare.TestSupport.picture;
import static com.nornerix.kshare.TestSupport.request;
import static com.nornerix.kshare.TestSupport.uploaded;
import static com.nornerix.kshare.TestSupport.store;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.MyConstants;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    final DBHelper db = new DBHelper(app);
    /**
     * A test fills this map before the request it answers, and answer() serves it from the
     * server's thread.
     */
    final Map<String, MockResponse> replies = new HashMap<>();
    MockWebServer server;

    @Before
    public void signIn() throws Exception {
        // The user id is the value the send tests expect to find as user_id=7 in the posted forms.
        SaveSharedPreference.setUserID(app, "7");
        SaveSharedPreference.setApiToken(app, "tok");
        server = TestSupport.startServer();
        answer(server, replies);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    static ChatActivity open(String uid, String umshare) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("uid", uid).putExtra("uname", "Gold").putExtra("umshare", umshare);
        final ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The adapter is set only after messages load, so tests wait for it before reading the
        // list.
        waitFor(() -> activity.recyclerView.getAdapter() != null);
        return activity;
    }

    @Test
    public void showsTitleAndTheStoredMessagesOfItsMarket() throws Exception {
        // The assertions use the fifth argument as the market and the last as the status: the row
        // for market 4 is left out, and status 2 draws ic_read.
        store(1, "hello", 0, true, 3, "01/01/2020 10:00 AM", 2);
        store(2, "hi", 0, false, 3, "01/01/2020 10:01 AM", 2);
        store(3, "elsewhere", 0, false, 4, "01/01/2020 10:02 AM", 0);

        ChatActivity activity = open("3", "");

        assertEquals("Gold", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.recyclerView;
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.textview_message)).getText().toString());
        // The first message is stored with the admin flag, and its row has no reply-status view.
        assertNull(list.getChildAt(0).findViewById(R.id.user_reply_status));
        assertEquals("hi", ((TextView) list.getChildAt(1).findViewById(R.id.textview_message)).getText().toString());
        ImageView status = list.getChildAt(1).findViewById(R.id.user_reply_status);
        assertEquals(R.drawable.ic_read, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sendsTrimmedTextStoresTheReplyClearsTheFieldAndReloads() throws Exception {
        replies.put("api/uploadsms", json(uploaded(message(41, "hello", 0, 0, 3, "01/01/2020 10:00 AM", 0))));
        final ChatActivity activity = open("3", "");

        // Text made only of spaces counts as empty once trimmed, so nothing is posted and the
        // toast is shown.
        activity.editTextChat.setText("   ");
        activity.btnSend.performClick();
        assertEquals("please enter message", ShadowToast.getTextOfLatestToast());

        activity.editTextChat.setText(" hello ");
        activity.btnSend.performClick();
        // The toast is the sign that the reply was handled; the cleared field, the stored message
        // 41 and the reloaded row are checked after it.
        waitFor(() -> "Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", activity.editTextChat.getText().toString());
        assertEquals("hello", db.getMessage(41).message);
        waitFor(() -> activity.recyclerView.getAdapter().getItemCount() == 1);
        String body = request(server, "api/uploadsms").getBody().readUtf8();
        // The form body must carry the trimmed text, the market from the "uid" extra and the
        // stored user id.
        assertTrue(body, body.contains("message=hello") && body.contains("market_id=3") && body.contains("user_id=7"));
    }

    @Test
    public void anErrorReplyAnHttpFailureAndNoNetworkToastAndStoreNothing() throws Exception {
        final ChatActivity activity = open("3", "");
        activity.editTextChat.setText("hello");

        // A success HTTP code with status "error" still counts as a failure.
        replies.put("api/uploadsms", json("{\"status\":\"error\",\"message\":\"closed\"}"));
        activity.btnSend.performClick();
        waitFor(() -> "error".equals(ShadowToast.getTextOfLatestToast()));

        replies.put("api/uploadsms", new MockResponse().setResponseCode(500));
        activity.btnSend.performClick();
        waitFor(() -> "Fail".equals(ShadowToast.getTextOfLatestToast()));

        server.shutdown();
        // The earlier "Fail" toast is cleared, so the next wait can pass only on the toast from
        // the network failure.
        ShadowToast.reset();
        activity.btnSend.performClick();
        waitFor(() -> "Fail".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three attempts may store a message, and the dialog must close each time.
        assertTrue(db.getAllMessages("3").isEmpty());
        assertFalse(activity.pDialog.isShowing());
    }

    @Test
    public void sharingUploadsEveryPictureAndClosesAfterTheLastReplyEvenWhenOneFailsOrCannotBeRead() throws Exception {
        Constants.uries.add(picture("shared0.png"));
        Constants.uries.add(picture("shared1.png"));
        // This content URI has no file behind it, so it stands for a shared picture that cannot be
        // read.
        Constants.uries.add(Uri.parse("content://media/external/images/media/1"));
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            int n;

            @Override
            public synchronized MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                if (!request.getPath().equals("/api/uploadfile")) {
                    return new MockResponse().setResponseCode(404);
                }
                // Only the first upload gets a success reply with message 51; every later upload
                // gets 500.
                return ++n == 1 ? json(uploaded(message(51, "a.jpg", 1, 0, 3, "01/01/2020 10:00 AM", 0)))
                        : new MockResponse().setResponseCode(500);
            }
        });

        final ChatActivity activity = open("3", "yes");
        // The screen empties Constants.uries as it works through the pictures; an empty list means
        // the last one has been handled.
        waitFor(() -> Constants.uries.isEmpty());

        assertFalse(activity.pDialog2.isShowing());
        assertEquals("Fail", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getAllMessages("3").size());
        // Two uploadfile requests must have been recorded, one for each of the two readable
        // pictures.
        assertTrue(request(server, "api/uploadfile") != null && request(server, "api/uploadfile") != null);
    }

    @Test
    public void galleryAndCameraPicturesOpenTheCropScreenWhoseResultReloadsTheList() throws Exception {
        // Host set-up: on a device Pictures lies inside external storage, the provider's external-path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The bitmap is cleared first, so the non-null checks below prove that each path sets it.
        MyConstants.selectedImageBitmap = null;
        final ChatActivity activity = open("3", "");
        ShadowActivity shadow = shadowOf(activity);

        activity.btnAttach.performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);
        // A picked image must start the crop screen with request code 100 and leave its bitmap in
        // MyConstants.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture("picked.png")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(100, crop.requestCode);
        assertNotNull(MyConstants.selectedImageBitmap);

        MyConstants.selectedImageBitmap = null;
        // The bitmap is cleared again, so the camera path is checked on its own.
        activity.cameraBtn.performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.nornerix.kshare.provider/pictures/temp.jpg", output.toString());
        // The first result comes before temp.jpg exists, so no crop screen may start.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivityForResult());
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp.jpg");
        shot.getParentFile().mkdirs();
        // After the file exists in Pictures, the same result starts the crop screen.
        Files.copy(new File(picture("shot.png").getPath()).toPath(), shot.toPath());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(100, shadow.getNextStartedActivityForResult().requestCode);
        assertNotNull(MyConstants.selectedImageBitmap);

        store(9, "cropped.jpg", 1, false, 3, "01/01/2020 10:00 AM", 0);
        // A RESULT_OK from the crop screen reloads the list, which then shows the message stored
        // just before.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitFor(() -> activity.recyclerView.getAdapter().getItemCount() == 1);
    }

    @Test
    public void everyFifteenSecondsMarksAdminMessagesSeenAndSyncsOwnStatusesInOneCycleAfterAReload() throws Exception {
        store(5, "mine", 0, false, 3, "01/01/2020 10:00 AM", 0);
        store(6, "mine too", 0, false, 3, "01/01/2020 10:00 AM", 1);
        store(7, "read", 0, false, 3, "01/01/2020 10:00 AM", 2);
        store(8, "admin", 0, true, 3, "01/01/2020 10:00 AM", 0);
        // The reply marks messages 5 and 6 as read.
        replies.put("api/smsstatus", json("{\"status\":\"success\",\"data\":[{\"id\":5,\"status\":2},{\"id\":6,\"status\":2}]}"));
        final ChatActivity activity = open("3", "");
        // The forced reload starts the 15-second cycle, and the test waits for its dialog to
        // close.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        waitFor(() -> !activity.pDialog.isShowing());

        // After one period, the admin message 8 is marked read locally.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(2, db.getMessage(8).status);
        String body = request(server, "api/smsstatus").getBody().readUtf8();
        // Only own messages below status 2 are sent, so ids is "5,6" URL-encoded; the check on "&"
        // or the end of the body rejects a longer list such as 5,6,7.
        assertTrue(body, body.contains("ids=5%2C6&") || body.endsWith("ids=5%2C6"));
        waitFor(() -> db.getMessage(5).status == 2 && db.getMessage(6).status == 2);

        // Once both statuses are 2, the next cycle has no ids left to ask about, and no status
        // request is made.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(request(server, "api/smsstatus"));
    }
}
