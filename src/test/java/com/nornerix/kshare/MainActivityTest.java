/*
 * Tests the main screen against a MockWebServer that answers api/markets and api/news with one
 * entry each. With no stored user name the screen hands over to LoginActivity. Otherwise it lists
 * markets and news, and tapping a market's send icon opens ChatActivity or ImageCropActivity
 * depending on whether pictures were shared in through the launching intent. A last test feeds
 * permission results straight into onRequestPermissionsResult. open and startedByTappingTheMarket
 * hold the steps these tests share.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.answer;
import static com.nornerix.kshare.TestSupport.json;
import static com.nornerix.kshare.TestSupport.layout;
import static com.nornerix.kshare.TestSupport.picture;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.nornerix.kshare.helpers.MyConstants;
import com.nornerix.kshare.helpers.RuntimePermissionsActivity;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    MockWebServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer();
        Map<String, MockResponse> replies = new HashMap<>();
        // One market with id 1. The news entry sends its background colour as a string, and the
        // test later expects the row background to be the same integer.
        replies.put("api/markets", json("[{\"id\":1,\"name\":\"Kalyan\",\"start_time\":\"09:30 AM\",\"end_time\":\"11:30 AM\",\"status\":1}]"));
        replies.put("api/news", json("[{\"id\":1,\"name\":\"Kalyan\",\"strtime\":\"11:30 AM\",\"result\":\"123-65-456\",\"bgcolor\":\"-16711936\",\"status\":1}]"));
        answer(server, replies);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        // Constants.uries is static and filled by a multiple share, so it is emptied for the next
        // test.
        Constants.uries.clear();
    }

    /**
     * Storing a user name keeps the screen from redirecting to sign-in. The wait lasts until both
     * server lists have arrived, and the market list is then laid out so its rows exist.
     */
    MainActivity open(Intent intent) throws Exception {
        SaveSharedPreference.setUserName(app, "Ann");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> activity.markets.size() == 1 && activity.news.size() == 1);
        layout(activity.marketList);
        return activity;
    }

    Intent startedByTappingTheMarket(MainActivity activity) {
        // Clicks the send icon in the first and only market row and returns the activity this
        // started.
        activity.marketList.getChildAt(0).findViewById(R.id.imgsend).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutAUserItOpensSignIn() {
        // No user name is stored, so the screen finishes and starts LoginActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsMarketsAndNewsAndATapOnChatOpensThePlainChat() throws Exception {
        MainActivity activity = open(new Intent());
        layout(activity.newsList);
        TextView result = activity.newsList.getChildAt(0).findViewById(R.id.title);
        assertEquals("123-65-456", result.getText().toString());
        assertEquals(-16711936, ((ColorDrawable) activity.newsList.getChildAt(0).getBackground()).getColor());

        Intent chat = startedByTappingTheMarket(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Without a share, umshare is empty and uid carries market id 1 as a long.
        assertEquals("", chat.getStringExtra("umshare"));
        assertEquals(1L, chat.getExtras().get("uid"));

        activity.findViewById(R.id.btnChatHistory).performClick();
        assertEquals(ChatHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedPicturesGoToTheTappedMarket() throws Exception {
        // A single shared picture is decoded into MyConstants.selectedImageBitmap, and the tapped
        // market's id is kept as the string "1" for the crop screen.
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture("one.png"));
        Intent crop = startedByTappingTheMarket(open(one));
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertNotNull(MyConstants.selectedImageBitmap);
        assertEquals("1", MyConstants.market_id);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(picture("a.png"));
        uris.add(picture("b.png"));
        // Several shared pictures skip cropping: the chat opens with umshare "yes", and the URIs
        // are copied into Constants.uries in the same order.
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent chat = startedByTappingTheMarket(open(several));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("yes", chat.getStringExtra("umshare"));
        assertEquals(uris, Constants.uries);
    }

    @Test
    public void anyDenialOffersTheRetryDialogAndAllGrantedMakesTheKShareFolders() throws Exception {
        MainActivity activity = open(new Intent());
        // One denial among the results is enough for the denied toast and the retry dialog.
        int g = PackageManager.PERMISSION_GRANTED;
        int d = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(RuntimePermissionsActivity.PERMISSION_REQUEST_CODE,
                RuntimePermissionsActivity.permissions, new int[]{g, g, d});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // When every result is granted, the Sent and Received folders are created under external
        // storage.
        activity.onRequestPermissionsResult(RuntimePermissionsActivity.PERMISSION_REQUEST_CODE,
                RuntimePermissionsActivity.permissions, new int[]{g, g, g});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "KShare/Sent").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "KShare/Received").isDirectory());
    }
}
