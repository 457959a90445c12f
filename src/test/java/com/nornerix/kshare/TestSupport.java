package com.nornerix.kshare;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.models.clsMessage;
import com.nornerix.kshare.util.Constants;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Shared test steps: the server the app's setting names, waiting for the main thread, stored messages. */
public class TestSupport {

    /** A server on the loopback address that Constants.REMOTE_SERVER_URL (kshare.server) names. */
    public static MockWebServer startServer() throws IOException {
        URI uri = URI.create(Constants.REMOTE_SERVER_URL);
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
        return server;
    }

    /** Answers each path (without the leading slash) from the map; other paths get 404. */
    public static void answer(MockWebServer server, final Map<String, MockResponse> replies) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse reply = replies.get(request.getPath().substring(1));
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
    }

    /** The next request to this path, passing over others; null when none comes within a second. */
    public static RecordedRequest request(MockWebServer server, String path) throws InterruptedException {
        RecordedRequest r;
        while ((r = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            if (r.getPath().equals("/" + path)) {
                return r;
            }
        }
        return null;
    }

    /** The value of one form field of a multipart request body. */
    public static String part(String body, String name) {
        String rest = body.split("name=\"" + name + "\"")[1];
        rest = rest.substring(rest.indexOf("\r\n\r\n") + 4);
        return rest.substring(0, rest.indexOf("\r\n"));
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** A message reply as api/uploadsms, api/uploadfile and api/getmessage give it. */
    public static String message(long id, String text, int mtype, int isadmin, int marketId, String time, int status) {
        return "{\"id\":" + id + ",\"message\":\"" + text + "\",\"mtype\":" + mtype + ",\"isadmin\":" + isadmin
                + ",\"user_id\":7,\"created_at\":\"" + time + "\",\"status\":" + status + ",\"market_id\":" + marketId + "}";
    }

    public static String uploaded(String data) {
        return "{\"status\":\"success\",\"data\":" + data + ",\"user_name\":\"Ann\",\"market_name\":\"Gold\"}";
    }

    /** Runs the main looper until the condition holds, with real time for OkHttp and AsyncTask threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    public static void store(long sid, String text, int mtype, boolean isadmin, int marketId, String time, int status) {
        clsMessage m = new clsMessage();
        m.sid = sid;
        m.message = text;
        m.mtype = mtype;
        m.isadmin = isadmin;
        m.user_id = 7;
        m.username = "Ann";
        m.time = time;
        m.status = status;
        m.market_id = marketId;
        m.market_name = "Market " + marketId;
        new DBHelper(RuntimeEnvironment.getApplication()).insertMessage(m);
    }

    /** A small PNG in the app's cache folder, as a picture another app shares. */
    public static Uri picture(String name) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }
}
