/*
 * Tests the crop screen, which takes its input from the static MyConstants.selectedImageBitmap. A
 * white picture with a solid rectangle drawn on it should be cut down to the rectangle, and a
 * plain picture should be kept whole. Pressing send uploads the crop to api/uploadfile for the
 * market in MyConstants.market_id, stores the message from the reply, and finishes with RESULT_OK.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.answer;
import static com.nornerix.kshare.TestSupport.json;
import static com.nornerix.kshare.TestSupport.message;
import static com.nornerix.kshare.TestSupport.part;
import static com.nornerix.kshare.TestSupport.request;
import static com.nornerix.kshare.TestSupport.uploaded;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.MyConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ImageCropActivityTest {

    /**
     * Builds a 400 by 300 white bitmap, with a dark blue block when withRectangle is set.
     */
    static Bitmap picture(boolean withRectangle) {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // The flag is part of the loop condition, so a plain picture skips drawing. The block
        // covers x 100 to 299 and y 80 to 219, which is 200 by 140 pixels.
        for (int y = 80; withRectangle && y < 220; y++) {
            for (int x = 100; x < 300; x++) {
                b.setPixel(x, y, Color.rgb(20, 40, 160));
            }
        }
        return b;
    }

    @Test
    public void cropsToTheDrawnRectangleAndKeepsAPictureWithoneWhole() {
        MyConstants.selectedImageBitmap = picture(true);
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class).setup().get();
        // The delta of 4 lets the detected edges miss the block's borders by a few pixels.
        assertEquals(200, activity.croppedBitmap.getWidth(), 4);
        assertEquals(140, activity.croppedBitmap.getHeight(), 4);
        // (100, 70) is about the middle of a crop near 200 by 140, so it lands inside the block
        // even with small margins.
        assertEquals(Color.rgb(20, 40, 160), activity.croppedBitmap.getPixel(100, 70));

        MyConstants.selectedImageBitmap = picture(false);
        activity = Robolectric.buildActivity(ImageCropActivity.class).setup().get();
        // With no block to find, the crop keeps the full 400 by 300 picture.
        assertEquals(400, activity.croppedBitmap.getWidth());
        assertEquals(300, activity.croppedBitmap.getHeight());
    }

    @Test
    public void sendUploadsToTheChosenMarketStoresTheReplyAndReturnsOk() throws Exception {
        MockWebServer server = TestSupport.startServer();
        // Only api/uploadfile is answered; any other path gets 404. Reply message 31 belongs to
        // market 3.
        answer(server, Collections.singletonMap("api/uploadfile",
                json(uploaded(message(31, "crop.jpg", 1, 0, 3, "01/01/2020 10:00 AM", 0)))));
        MyConstants.selectedImageBitmap = picture(true);
        // market_id is static, so it must be set before the activity is built and it stays set for
        // later tests.
        MyConstants.market_id = "3";
        final ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class).setup().get();

        activity.btnSend.performClick();
        // The upload runs off the main thread, so the test waits for the activity to finish before
        // reading the result.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("crop.jpg", new DBHelper(RuntimeEnvironment.getApplication()).getMessage(31).message);
        String body = request(server, "api/uploadfile").getBody().readUtf8();
        // part pulls one field out of the multipart body, here the market the crop was sent to.
        assertEquals("3", part(body, "market_id"));
        server.shutdown();
    }
}
