package com.privatia.umsattendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wsm.WsmServer;

/**
 * Runs each test against a fresh web service stand-in on 127.0.0.1. WSMSoap's calls run at once
 * when made; their replies reach the screen when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WsmServer server;

    @Before
    public void startService() throws IOException {
        server = WsmServer.start(0);
        System.setProperty("wsm.url", server.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopService() {
        server.stop();
    }

    /** The lecturer of the seed data, as LoginActivity leaves it after signing in. */
    protected static UserInfo lecturer() {
        UserInfo u = new UserInfo();
        u.setUserCodePwdLoginSuccess("Dr. Aminah binti Hassan", "lect01", "lect01pw", "U1001", "AD", "1", "L", "PH1001", "N");
        return u;
    }

    protected static UserInfo student() {
        UserInfo u = new UserInfo();
        u.setUserCodePwdLoginSuccess("Ali bin Abu", "BI19110001", "stud01pw", "U2001", "AD", "1", "S", "PH2001", "N");
        return u;
    }

    /** Starts a screen with the extras its caller gives, as key and value pairs, and lets it settle. */
    protected static <T extends Activity> T start(Class<T> screen, Object... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The screen that the activity opened last, or null. */
    protected static String opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The value under one key of each row of a list. */
    protected static List<String> rows(Activity activity, String key) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            values.add(((Map<?, ?>) adapter.getItem(i)).get(key).toString());
        }
        return values;
    }

    protected static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }
}
