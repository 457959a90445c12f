/*
 * Drives one LoginActivity through three presses of the sign-in button. A malformed email is
 * rejected on the device. A wrong password shows the server's error message. A good sign-in saves
 * the user id, name and API token, starts MainActivity and finishes. The server has no dispatcher
 * and hands out queued replies in order, so each press must send exactly as many requests as the
 * test expects.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.json;
import static com.nornerix.kshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.nornerix.kshare.helpers.SaveSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void aBadEmailSendsNothingAWrongPasswordToastsAndAGoodSignInStoresTheUser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MockWebServer server = TestSupport.startServer();
        // The first request gets the error and the second gets the success, in that order.
        server.enqueue(json("{\"status\":\"error\",\"message\":\"wrong e-mail or password\"}"));
        server.enqueue(json("{\"status\":\"success\",\"data\":{\"id\":7,\"name\":\"Ann\",\"api_token\":\"tok\"}}"));
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // This address has no @ and is refused before any request is made. If a request were sent,
        // it would use up the error reply and the later presses would get the wrong answers.
        activity.editEmail.setText("ann-at-example");
        activity.btnLogin.performClick();
        assertEquals("please enter a valid email", ShadowToast.getTextOfLatestToast());

        activity.editEmail.setText("ann@kshare.test");
        activity.editPassword.setText("nope");
        activity.btnLogin.performClick();
        waitFor(() -> "wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        // The first recorded request is the wrong-password attempt. Its form body encodes the @ as
        // %40.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("email=ann%40kshare.test"));

        // Same fields again, but this press receives the queued success reply.
        activity.btnLogin.performClick();
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", SaveSharedPreference.getUserID(app));
        assertEquals("Ann", SaveSharedPreference.getUserName(app));
        assertEquals("tok", SaveSharedPreference.getApiToken(app));
        // Wrapping the body in & makes the check match a whole field: fcm_id is sent empty because
        // this test stored no FCM token.
        assertTrue(("&" + server.takeRequest().getBody().readUtf8() + "&").contains("&fcm_id=&"));
        server.shutdown();
    }
}
