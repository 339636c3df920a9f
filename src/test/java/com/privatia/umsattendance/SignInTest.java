/*
 * Signs in through the real login form, then checks the screen opened, the rows written to
 * MySetting and what the splash does with them on a later start. signIn fills code, password and
 * source, ticks save-login and clicks; settings copies every MySetting row into a map; splash
 * starts the welcome screen and lets three seconds pass before asking what it opened. Tests that
 * call server.stop() make the next requests fail to connect, and the dialogs are then checked for
 * that error.
 */
package com.privatia.umsattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the splash and the sign-in screen, with the saved login in MySetting. */
public class SignInTest extends AppTestBase {

    /**
     * source is the id of the radio button for the login source, rb_ad or rb_hronline here;
     * save-login is ticked on every call, so a successful sign-in leaves the rows that settings
     * and splash read.
     */
    private static LoginActivity signIn(String code, String password, int source) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usercode)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((RadioButton) login.findViewById(source)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.savelogin)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        idle();
        return login;
    }

    private static Map<String, String> settings() {
        MySetting db = new MySetting(RuntimeEnvironment.getApplication());
        db.open();
        Map<String, String> values = new HashMap<>();
        Cursor c = db.getData_Cursor();
        // Column 0 is the key and column 1 the value; an empty table gives an empty map, because
        // moveToFirst fails and isAfterLast is then true, and a repeated key keeps the row read
        // last.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) values.put(c.getString(0), c.getString(1));
        db.close();
        return values;
    }

    private static String splash() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        idleFor(3);
        return opened(welcome);
    }

    @Test
    public void lecturerSignsInSavesLoginAndTheSplashSignsInAgain() {
        LoginActivity login = signIn("lect01", "lect01pw", R.id.rb_ad);
        assertEquals(".MainActivity", opened(login));
        Map<String, String> saved = settings();
        assertEquals("L", saved.get("USERTYPE"));
        assertEquals("AD", saved.get("SOURCELOGIN"));
        assertEquals("lect01", saved.get("USERCODE"));
        assertEquals("lect01pw", saved.get("USERPWD"));
        assertEquals("Y", saved.get("SAVELOGIN"));

        // The splash finds the saved AD login, signs in again with it and goes straight to the
        // lecturer home instead of the form.
        assertEquals(".MainActivity", splash());
    }

    @Test
    public void studentSplashOpensStudentHome() {
        signIn("BI19110001", "stud01pw", R.id.rb_ad);
        assertEquals(".SMainActivity", splash());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = signIn("lect01", "wrong", R.id.rb_ad);
        assertEquals("Invalid user code or password", dialogMessage());
        // A rejected login opens nothing and leaves the button enabled, so the user can try again.
        assertEquals(null, opened(login));
        assertTrue(((Button) login.findViewById(R.id.sign_in_button)).isEnabled());
    }

    @Test
    public void splashWithoutSavedLoginOpensLogin() {
        assertEquals(".LoginActivity", splash());
    }

    @Test
    public void splashDoesNotSignInAgainWithHrLogin() {
        signIn("hr01", "hr01pw", R.id.rb_hronline);
        assertEquals("HR", settings().get("SOURCELOGIN"));
        // With an HR login saved, the splash opens the form instead of signing in, and the form
        // has the HR source chosen again.
        assertEquals(".LoginActivity", splash());
        LoginActivity login = start(LoginActivity.class);
        assertTrue(((RadioButton) login.findViewById(R.id.rb_hronline)).isChecked());
    }

    @Test
    public void splashFallsBackToLoginWhenTheSavedLoginFails() {
        signIn("lect01", "lect01pw", R.id.rb_ad);
        MySetting db = new MySetting(RuntimeEnvironment.getApplication());
        db.open();
        // Replaces the saved password with one the service rejects, so the splash's automatic
        // sign-in fails.
        db.deleteEntry("USERPWD");
        db.createEntry("USERPWD", "changed");
        db.close();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        idleFor(3);
        assertEquals("Invalid user code or password", dialogMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The welcome screen waits on the dialog and opens the login form only after OK is
        // pressed; the second half repeats this with the service down.
        assertFalse(welcome.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(".LoginActivity", opened(welcome));

        server.stop();
        welcome = start(WelcomeActivity.class);
        idleFor(3);
        assertTrue(dialogMessage(), dialogMessage().contains("java.net.ConnectException"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(".LoginActivity", opened(welcome));
    }

    @Test
    public void emptyReplyShowsTheClientError() {
        server.stop();
        signIn("lect01", "lect01pw", R.id.rb_ad);
        assertTrue(dialogMessage(), dialogMessage().contains("1:java.net.ConnectException"));
    }
}
