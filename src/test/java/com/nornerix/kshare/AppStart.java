/*
 * Drives the real screens against a live server. A started activity after the launch means
 * MainActivity sent the user to sign in; the test then fills the form from system properties and
 * follows the intent LoginActivity starts. It grants the permissions MainActivity asked for and
 * waits for both lists to load. Finally it prints the visible texts and, when possible, a
 * screenshot.
 */
package com.nornerix.kshare;

import static com.nornerix.kshare.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as the host does, against the server that kshare.server names (not part of the
 * normal test run; the README's start command runs it): launcher, sign-in, permission answer, then
 * prints the screen and, when robolectric.graphicsMode is NATIVE, saves target/start-screen.png. NATIVE
 * graphics draws the screenshot; its native runtime ships for x86_64 Linux, macOS and Windows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // This is null when a user name is already stored, because MainActivity then opens itself
        // instead of LoginActivity.
        Intent login = shadowOf(main).getNextStartedActivity();
        if (login != null) {
            final LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().visible().get();
            signIn.editEmail.setText(System.getProperty("kshare.email", "ann@kshare.test"));
            signIn.editPassword.setText(System.getProperty("kshare.password", "ann-pass-1"));
            signIn.btnLogin.performClick();
            // LoginActivity finishes only on a success reply, so this waits for the server to
            // accept the sign-in.
            waitFor(signIn::isFinishing);
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().visible().get();
        }

        // The permissions are granted to the shadow application before the result is sent, so
        // checks made while handling it see them as held.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The three results match the three permissions that MainActivity requests.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        final MainActivity shown = main;
        // Both lists must be filled before printing, or the screen would show no market or news
        // rows.
        waitFor(() -> !shown.markets.isEmpty() && !shown.news.isEmpty());

        System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getSupportActionBar().getTitle() + "\"");
        printTexts(main.getWindow().getDecorView());
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            save(main, "target/start-screen.png");
        } else {
            System.out.println("Screenshot: none on this machine (NATIVE graphics is not available)");
        }
    }

    static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the shot covers the whole window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 does not change the file.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
