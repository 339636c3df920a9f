/*
 * Runs the launcher path against a WsmServer on a free port, whose URL is passed through the
 * wsm.url system property. It then steps the main looper one second at a time, switches to each
 * activity the current screen starts and dumps the visible text of the last one. The server is
 * stopped in finally, even when a step throws.
 */
package com.privatia.umsattendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wsm.WsmServer;

/**
 * Starts the app as a tap on its icon would, against the web service stand-in, lets the splash
 * run and prints the screen that it reaches. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WsmServer server = WsmServer.start(0);
        System.setProperty("wsm.url", server.url());
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
            // Ten one-second steps give the splash time to move on; the 100 ms sleep gives real
            // time to the server's HTTP threads, which the looper clock does not drive.
            for (int step = 0; step < 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(100);
                // At most one started intent is taken per step, and the new activity replaces
                // screen, so later steps follow the chain onward.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, next).setup().get();
                }
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // An invisible view is skipped with its whole subtree; buttons and text fields are
        // TextViews too, so their text prints as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
