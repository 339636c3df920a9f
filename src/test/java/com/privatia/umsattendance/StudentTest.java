/*
 * Exercises the student screens, and the WSMSoap calls that no screen makes, against the in-memory
 * service, checking both the UI and what the service records, such as saved locations read back
 * through server.location. Location objects are built with current timestamps, webPage reads the
 * URL last loaded into a screen's WebView, and call, field and status run one request and pull
 * values out of its reply. Several tests stop the server first, so that the screen's error path
 * sees a connection failure.
 */
package com.privatia.umsattendance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16, 17, 19 to 21 and 23 to 26: the student's screens, session expiry and the other calls. */
public class StudentTest extends AppTestBase {

    /**
     * Both clocks are stamped so the location carries the current time; a new Location otherwise
     * has time 0.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Expects the WebView to be the first child of the content frame, that is, the screen's whole
     * content view; any other first child makes the cast throw.
     */
    private static String webPage(Activity activity) {
        WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void studentHomeSavesTheLocationOncePerTenMinutesAndOpensTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions and an enabled GPS provider are needed before the home screen
        // listens for locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UserInfo user = student();
        user.setAPPVMSG("Version 1.91 is available. Please update the app.");
        SMainActivity home = start(SMainActivity.class, "userinfo", user);
        assertEquals("Version 1.91 is available. Please update the app.", dialogMessage());
        assertEquals("Ali bin Abu", ((TextView) home.findViewById(R.id.tv_welcome)).getText().toString());

        shadowOf(gps).simulateLocation(fix(6.03, 116.12));
        idle();
        // The service stores the coordinates exactly as sent, so the screen sends them with five
        // decimals: 6.03 arrives as "6.03000".
        assertArrayEquals(new String[]{"6.03000", "116.12000"}, server.location("U2001"));
        idleFor(6); // past the listener's five-second interval, so the second fix reaches it
        shadowOf(gps).simulateLocation(fix(5.98, 116.07));
        idle();
        // The second location reaches the listener six seconds after the first save but is not
        // sent on, so the service still holds the first place.
        assertArrayEquals(new String[]{"6.03000", "116.12000"}, server.location("U2001"));

        // buttons and screens are matched by index, so an entry added to one array needs its
        // partner at the same position in the other.
        int[] buttons = {R.id.class_button, R.id.scan_button, R.id.digitalid_button, R.id.performance_button, R.id.beacon_button};
        String[] screens = {".SCourselistActivity", ".SScanQRCActivity", ".SDigitalidActivity", ".SPerformanceActivity", ".sbeaconActivity"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], opened(home));
        }
        home.findViewById(R.id.eventatt_button).performClick();
        assertEquals("EVENT", shadowOf(home).getNextStartedActivity().getStringExtra("module"));
        menu(home, R.id.action_about);
        assertEquals(".AboutActivity", opened(home));
    }

    @Test
    public void studentHomeAsksForFineLocationAndSavesTheLocationOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SMainActivity home = start(SMainActivity.class, "userinfo", student());
        // Only coarse location was granted, so the screen must have asked for fine location.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted to the app before the callback, so the screen's own permission
        // check passes too; 0 is PackageManager.PERMISSION_GRANTED.
        home.onRequestPermissionsResult(10, asked, new int[]{0, 0, 0});
        shadowOf(gps).simulateLocation(fix(6.03, 116.12));
        idle();
        assertArrayEquals(new String[]{"6.03000", "116.12000"}, server.location("U2001"));
    }

    @Test
    public void beaconButtonAsksForGpsWhenItIsOff() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SMainActivity home = start(SMainActivity.class, "userinfo", student());
        home.findViewById(R.id.beacon_button).performClick();
        assertEquals("Please turn on your phone GPS.", dialogMessage());
        assertEquals(null, opened(home));
    }

    @Test
    public void studentSignsOutFromHome() {
        MySetting db = new MySetting(RuntimeEnvironment.getApplication());
        db.open();
        db.createEntry("USERPWD", "stud01pw");
        db.createEntry("USERCODE", "BI19110001");
        db.close();
        SMainActivity home = start(SMainActivity.class, "userinfo", student());
        menu(home, R.id.action_signout);
        assertEquals(".LoginActivity", opened(home));
        db.open();
        Cursor c = db.getData_Cursor();
        // Two rows were seeded and one remains after sign-out; which of the two is removed is not
        // checked here.
        assertEquals(1, c.getCount());
        db.close();
    }

    @Test
    public void studentCourseListSearchesAndOpensTheRecord() {
        SCourselistActivity courses = start(SCourselistActivity.class, "userinfo", student());
        // Unfiltered, the list shows both enrolled courses; the search for "mobile" matches the
        // subject text case-insensitively and leaves one.
        assertEquals(Arrays.asList("KT14303 Mobile Programming", "KT24503 Web Services"), rows(courses, "label1"));
        ((EditText) courses.findViewById(R.id.searchtext)).setText("mobile");
        courses.findViewById(R.id.find_button).performClick();
        idle();
        assertEquals(Arrays.asList("KT14303 Mobile Programming"), rows(courses, "label1"));
        // Clicking the first row starts the record screen, passing the row's enrolment id and the
        // subject and session text.
        shadowOf((ListView) courses.findViewById(R.id.list)).performItemClick(0);
        Intent record = shadowOf(courses).getNextStartedActivity();
        assertEquals(".StudentAttActivity", record.getComponent().getShortClassName());
        assertEquals("A1", record.getStringExtra("COURSECOPO_ATTID"));
        assertEquals("KT14303 Mobile Programming, 2026/2027 Semester 1", record.getStringExtra("COURSEDESC"));
    }

    @Test
    public void eventPageAndGivenUrlLoadInTheWebView() {
        ExternalWebActivity event = start(ExternalWebActivity.class, "userinfo", student(), "module", "EVENT");
        // The app pass is a random UUID string: 32 hex digits and 4 hyphens make the 36 characters
        // matched here.
        assertTrue(webPage(event), webPage(event).matches(
                "https://portal\\.example/obe/studentEvent_app\\.aspx\\?xid=U2001&apppass=[0-9a-f-]{36}"));
        // With module "url", the URL passed in the extras is loaded unchanged.
        ExternalWebActivity url = start(ExternalWebActivity.class, "userinfo", lecturer(), "module", "url",
                "url", "https://portal.example/event?id=E1");
        assertEquals("https://portal.example/event?id=E1", webPage(url));
    }

    @Test
    public void performanceSlipLoadsWithAnAppPass() {
        SPerformanceActivity slip = start(SPerformanceActivity.class, "userinfo", student());
        assertTrue(webPage(slip), webPage(slip).matches(
                "https://portal\\.example/obe/studentPOslip_app\\.aspx\\?xid=U2001&apppass=[0-9a-f-]{36}"));
    }

    @Test
    public void performanceSlipErrorClosesTheLoadingDialog() {
        server.stop();
        start(SPerformanceActivity.class, "userinfo", student());
        assertTrue(dialogMessage(), dialogMessage().contains("java.net.ConnectException"));
        // After a connection error, no progress dialog may still be showing behind the error
        // dialog.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void digitalIdRefreshesAndIsDeactivatedOnLeaving() {
        SDigitalidActivity id = start(SDigitalidActivity.class, "userinfo", student());
        assertEquals("BI19110001", ((TextView) id.findViewById(R.id.tv_matrix)).getText().toString());
        String first = id.xQRcode;
        // The service builds a digital ID as "DID-", the matric number, "-" and 8 random
        // characters, so each fetch gives a different text.
        assertTrue(first, first.startsWith("DID-BI19110001-"));
        // After 61 seconds the screen has fetched a new ID by itself; the refresh menu fetches
        // another at once.
        idleFor(61);
        String second = id.xQRcode;
        assertNotEquals(first, second);
        menu(id, R.id.action_refresh);
        assertNotEquals(second, id.xQRcode);

        // Leaving asks for confirmation; once OK is pressed the screen finishes.
        id.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(id.isFinishing());
        ScanQRCActivity scan = start(ScanQRCActivity.class, "userinfo", lecturer());
        shadowOf(scan).callOnActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", id.xQRcode));
        idle();
        // The lecturer's scan of the last ID is rejected as unknown, which shows the service
        // dropped the student's IDs when the screen was left.
        assertEquals("QR code not recognised", dialogMessage());
    }

    @Test
    public void expiredSessionClearsThePasswordAndOpensLogin() {
        MySetting db = new MySetting(RuntimeEnvironment.getApplication());
        db.open();
        db.createEntry("USERPWD", "old");
        db.createEntry("SAVELOGIN", "Y");
        db.close();
        UserInfo stale = new UserInfo();
        // The password "old" matches no user on the service, so every command gets the
        // session-expired reply, whose text starts with ERROR20210801.
        stale.setUserCodePwdLoginSuccess("Ali bin Abu", "BI19110001", "old", "U2001", "AD", "1", "S", "PH2001", "N");
        SDigitalidActivity id = start(SDigitalidActivity.class, "userinfo", stale);
        assertTrue(dialogMessage().startsWith("ERROR20210801"));
        assertEquals(".LoginActivity", opened(id));
        assertTrue(id.isFinishing());
        db.open();
        // On that reply the screen clears every MySetting row, not just the password, and opens
        // the login form.
        assertEquals(0, db.getData_Cursor().getCount());
        db.close();
    }

    @Test
    public void test222OpensItsLayout() {
        test222Activity screen = start(test222Activity.class);
        android.view.ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals(android.widget.FrameLayout.class, content.getChildAt(0).getClass());
    }

    /** Makes one WSMSoap call and returns its reply. */
    private static String call(Consumer<WSMSoap> request) {
        WSMSoap soap = new WSMSoap();
        AtomicReference<String> reply = new AtomicReference<>();
        soap.setListener(new WSMSoap.IAsyncFetchListener() {
            public void onInit() {
            }

            public void onComplete(String result) {
                reply.set(result);
            }

            public void onCancelled() {
            }

            public void onError(Throwable e) {
                reply.set(e.toString());
            }
        });
        request.accept(soap);
        idle();
        return reply.get();
    }

    /**
     * Reads the text between [+F:name] and [-F:name], the markers the service writes for each
     * reply field.
     */
    private static String field(String reply, String name) {
        return new WSMSoap().GetValue("[+F:" + name + "]", "[-F:" + name + "]", reply);
    }

    /**
     * The status sits between #+F1# and #-F1# at the front of every command reply.
     */
    private static String status(String reply) {
        return new WSMSoap().GetValue("#+F1#", "#-F1#", reply);
    }

    @Test
    public void callsThatNoScreenMakesGetTheirAnswers() {
        UserInfo l = lecturer();
        UserInfo s = student();
        // Command 108 only stores the phone id, so its reply holds just the echoed command number.
        assertEquals("108", field(call(p -> p.AppUser_ApprovePhoneId(l, "PH9")), "CMD"));
        String id = call(p -> p.App_GenerateDigitalidpass(l));
        assertTrue(field(id, "DIGITALIDQRCODE").startsWith("DID-lect01-"));
        assertEquals("SUCCESS", status(call(p -> p.App_DeactivateDigitalidpass(l))));
        // A classroom is found by a case-insensitive part of its description or, with an empty
        // description, by the beacon's major and minor joined by "-", here "100-1".
        assertEquals("R2", field(call(p -> p.App_classroom_fd(l, "Makmal", "")), "CLASSROOMID"));
        assertEquals("R1", field(call(p -> p.App_classroom_fd(l, "", "100-1")), "CLASSROOMID"));
        assertEquals(36, field(call(p -> p.App_GenerateAppPass(l)), "APPPASS").length());
        assertEquals("118", field(call(p -> p.AppUser_GPS_save(l, "6.03", "116.12")), "CMD"));
        // Command 118 files the location under the lecturer's user id, U1001, with the coordinates
        // exactly as given.
        assertArrayEquals(new String[]{"6.03", "116.12"}, server.location("U1001"));
        // A newly generated phone id replaces the student's stored one, so the old PH2001 is
        // refused afterwards.
        String phone = field(call(p -> p.SApp_GeneratePhoneID(s)), "PID");
        assertEquals("SUCCESS", status(call(p -> p.SApp_VerifyPhoneID(s, phone))));
        assertEquals("This phone is not registered", status(call(p -> p.SApp_VerifyPhoneID(s, "PH2001"))));
        // A lecturer command sent with a student's login gets the session-expired reply, because
        // the service checks the user type against the kind of command.
        assertTrue(status(call(p -> p.AppUser_ApprovePhoneId(s, "PH9"))).startsWith("ERROR20210801"));
    }
}
