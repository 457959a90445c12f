/*
 * Exercises the messaging service's two entry points against a MockWebServer bound where the app's
 * server setting points. A push whose data holds a message id makes the service fetch that message
 * from api/getmessage, store it, save its picture under KShare/Received and post a notification
 * that opens ChatActivity2 for the message's market. onNewToken saves the token and, once a user
 * is signed in, sends it to api/user/fcm_update. The dispatcher reads the shared replies map on
 * every request, so a test can change an answer between calls.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.answer;
import static com.nornerix.kshare.TestSupport.json;
import static com.nornerix.kshare.TestSupport.message;
import static com.nornerix.kshare.TestSupport.request;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;
import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.services.FirebaseMessagingSer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingSerTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Looked up on every request, so entries put after start() still take effect.
     */
    final Map<String, MockResponse> replies = new HashMap<>();
    /**
     * JUnit makes a new test instance per test method, so each test gets a freshly created
     * service.
     */
    final FirebaseMessagingSer service = Robolectric.buildService(FirebaseMessagingSer.class).create().get();
    MockWebServer server;

    @Before
    public void start() throws Exception {
        // startServer binds to the host and port of Constants.REMOTE_SERVER_URL, so the service's
        // calls arrive here.
        server = TestSupport.startServer();
        answer(server, replies);
    }

    @After
    public void stop() throws Exception {
        // Frees the fixed port, which the next test's server binds again.
        server.shutdown();
    }

    @Test
    public void aPushStoresTheFetchedMessageOnceSavesItsPictureAndNotifiesWithItsChat() throws Exception {
        SaveSharedPreference.setApiToken(app, "tok");
        // Message 21 has mtype 1, file name push.png as its text and market id 4, and its picture
        // is then fetched from uploads/push.png.
        replies.put("api/getmessage", json("{\"status\":\"success\",\"message\":"
                + message(21, "push.png", 1, 1, 4, "01/01/2020 10:00 AM", 0) + ",\"user_name\":\"Ann\",\"market_name\":\"Silver\"}"));
        replies.put("uploads/push.png", new MockResponse().setBody("picture"));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteMessage push = new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("id", "21").addData("title", "Silver").addData("body", "New message").build();

        // The same push is delivered twice. Notifications are cleared first each time, so the wait
        // only passes on a notification from that delivery. The single-row check below shows that
        // the second delivery adds no duplicate.
        for (int i = 0; i < 2; i++) {
            manager.cancelAll();
            service.onMessageReceived(push);
            waitFor(() -> shadowOf(manager).getNotification(0) != null);
        }

        assertEquals(1, new DBHelper(app).getAllMessages("4").size());
        final File picture = new File(Environment.getExternalStorageDirectory(), "KShare/Received/push.png");
        // The picture is written off the main thread, so the test waits until the file holds the
        // 7-byte reply body.
        waitFor(() -> picture.length() == "picture".length());
        // request skips over other calls, such as the picture download, and returns the first
        // getmessage call.
        assertTrue(request(server, "api/getmessage").getBody().readUtf8().contains("id=21"));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New message", shadowOf(notification).getContentText());
        // The notification's pending intent keeps the launching Intent: uid is the market id "4"
        // and uname is market_name "Silver" from the reply.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity2.class.getName(), intent.getComponent().getClassName());
        assertEquals("4", intent.getStringExtra("uid"));
        assertEquals("Silver", intent.getStringExtra("uname"));

        // The second push carries only an id, with no title or body, and its message belongs to
        // market 5.
        replies.put("api/getmessage", json("{\"status\":\"success\",\"message\":"
                + message(22, "hi", 0, 1, 5, "01/01/2020 10:01 AM", 0) + ",\"user_name\":\"Ann\",\"market_name\":\"Gold\"}"));
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("id", "22").build());
        waitFor(() -> new DBHelper(app).getMessage(22) != null);
        // Notification 0 now carries the second message's intent, so the same id is reused for the
        // newer push.
        intent = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("5", intent.getStringExtra("uid"));
    }

    /**
     * request returns the first fcm_update call. A call made for the token "first" would lack
     * user_id=7 and fail the body check, so this also shows nothing was sent before sign-in.
     */
    @Test
    public void aNewTokenIsStoredAndSentOnlyForASignedInUser() throws Exception {
        replies.put("api/user/fcm_update", json("{\"status\":\"success\"}"));
        service.onNewToken("first");
        assertEquals("first", SaveSharedPreference.getFCMToken(app));

        // A user id, name and API token together stand for a signed-in user here.
        SaveSharedPreference.setUserID(app, "7");
        SaveSharedPreference.setUserName(app, "Ann");
        SaveSharedPreference.setApiToken(app, "tok");
        service.onNewToken("second");
        assertEquals("second", SaveSharedPreference.getFCMToken(app));
        String body = request(server, "api/user/fcm_update").getBody().readUtf8();
        assertTrue(body, body.contains("user_id=7") && body.contains("fcm_id=second") && body.contains("api_token=tok"));
    }
}
