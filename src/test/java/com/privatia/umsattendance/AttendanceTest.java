/*
 * Checks attendance taking against the WsmServer that AppTestBase starts for each test.
 * StartNFCActivity receives card taps through onNewIntent and scanner answers through
 * onActivityResult. Both marks are then read back from ListStudentActivity and StudentAttActivity.
 * The pass and digital-ID screens expose their current code in the xQRcode field, so a student's
 * or lecturer's scan screen can be fed that exact text. Every event is followed by an idle of the
 * main looper, because service replies reach the views only then.
 */
package com.privatia.umsattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Jobs 8 to 10, 12, 13 and 18: attendance by NFC card and QR code, and the records that show it. */
public class AttendanceTest extends AppTestBase {

    /**
     * JUnit runs this after AppTestBase.startService, so the server and the inline task executor
     * already exist. Enabling the NFC feature and the default adapter lets the screens find a
     * usable reader; the first test expects the "NFC is ready" text to depend on this.
     */
    @Before
    public void nfcPhone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        adapter.setEnabled(true);
    }

    /** A card tapped on the phone, as the NFC service hands it to the screen in front. */
    private static Intent tag(byte... id) {
        // The id bytes become the tag's id. The technology and extras arrays are parallel, one
        // Bundle per technology, so the single NFC_A entry gets one empty Bundle.
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        // This is the shape the tests hand straight to onNewIntent, standing in for the system's
        // dispatch to the screen in front.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** The barcode scanner app's answer. */
    private static void scanned(Activity activity, String text) {
        // IntentIntegrator reads the text back from the SCAN_RESULT extra, and it answers only for
        // its own REQUEST_CODE with RESULT_OK. The screen's own result handler therefore treats
        // this as a finished scan. The idle lets the service reply reach the views before the
        // caller checks them.
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only userinfo is Serializable beyond a String. The day id picks the class day that is
     * marked, and C1 is the course whose students are checked.
     */
    private static StartNFCActivity takeAttendance(String day) {
        return start(StartNFCActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT14303 Mobile Programming",
                "COURSECOPO_ATT_DAYDESC", "Week 1 lecture", "COURSECOPO_ATT_DAYID", day, "COURSECOPOID", "C1");
    }

    private static StudentAttActivity record(UserInfo user, String id) {
        return start(StudentAttActivity.class, "userinfo", user, "COURSEDESC", "KT14303 Mobile Programming",
                "COURSECOPO_ATTID", id, "COURSECOPOID", "C1");
    }

    /**
     * One student is marked by a card tap and the other by scanning a QR code of a matric number.
     * Both then show a tick in day D1's list. The first student's record holds one row per class
     * day, ticked only for the day marked here.
     */
    @Test
    public void cardAndMatricQrCodeMarkStudentsPresentInTheListAndRecord() {
        StartNFCActivity nfc = takeAttendance("D1");
        assertEquals("NFC is ready", text(nfc, R.id.tv2));
        // The lecturer's screen is already showing, so the tap is delivered as a new intent rather
        // than by starting the screen again.
        nfc.onNewIntent(tag((byte) 0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4));
        idle();
        assertEquals("BI19110001 Ali bin Abu: present", text(nfc, R.id.tv));
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.tv_success).getVisibility());
        scanned(nfc, "BI19110002");
        assertEquals("BI19110002 Siti binti Omar: present", text(nfc, R.id.tv));

        // The list is keyed by day D1 and course C1; the short COURSEDESC does not affect which
        // rows come back.
        ListStudentActivity students = start(ListStudentActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT14303",
                "COURSECOPO_ATT_DAYDESC", "Week 1 lecture", "COURSECOPO_ATT_DAYID", "D1", "COURSECOPOID", "C1");
        assertEquals(Arrays.asList("\u221A", "\u221A"), rows(students, "label0"));

        StudentAttActivity record = record(lecturer(), "A1");
        assertEquals("KT14303 Mobile Programming, BI19110001 Ali bin Abu", text(record, R.id.tv_description));
        // The order follows the day rows in label1 below. The first row is D1, marked above, and
        // the second row is D2, still blank.
        assertEquals(Arrays.asList("\u221A", ""), rows(record, "label0"));
        assertEquals(Arrays.asList("Week 1 lecture (2026-09-07)", "Week 2 lecture (2026-09-14)"), rows(record, "label1"));
    }

    /**
     * Two separate refusals are checked. The first is a card with no student, where the success
     * label stays hidden. The second is a known matric number whose student is not enrolled in C1.
     */
    @Test
    public void cardNotLinkedOrStudentNotInCourseIsAnError() {
        StartNFCActivity nfc = takeAttendance("D1");
        nfc.onNewIntent(tag((byte) 0x04, (byte) 0xff, (byte) 0xee, (byte) 0x00, (byte) 0x11));
        idle();
        // The card id in the message is the tag's bytes, in order, as hex after 0x.
        assertEquals("Card 0x04ffee0011 is not linked to a student", dialogMessage());
        assertEquals(View.GONE, nfc.findViewById(R.id.tv_success).getVisibility());
        scanned(nfc, "BI19110003");
        assertEquals("BI19110003 Tan Mei Ling is not in this course", dialogMessage());
    }

    /**
     * opened takes the next started intent from Robolectric's queue and removes it. Each check
     * therefore sees only the screen opened by the menu item just clicked.
     */
    @Test
    public void attendanceMenuOpensStudentListAndCardLinking() {
        StartNFCActivity nfc = takeAttendance("D1");
        menu(nfc, R.id.action_liststudent);
        assertEquals(".ListStudentActivity", opened(nfc));
        menu(nfc, R.id.action_link);
        assertEquals(".SetupNFCcardActivity", opened(nfc));
    }

    /**
     * The first tap of a free card shows its id and enables linking. Linking it to BI19110003
     * shows the student's name. A second tap of the now-linked card shows the matric number
     * instead, clears the id and disables the button. The link is then used by a different
     * attendance screen.
     */
    @Test
    public void freeCardIsLinkedAndThenFound() {
        SetupNFCcardActivity setup = start(SetupNFCcardActivity.class, "userinfo", lecturer());
        // These are the same bytes as the unlinked card in the error test. One Intent is kept so
        // that the same card can be tapped three times.
        Intent card = tag((byte) 0x04, (byte) 0xff, (byte) 0xee, (byte) 0x00, (byte) 0x11);
        setup.onNewIntent(card);
        idle();
        assertEquals("0x04ffee0011", text(setup, R.id.tv_nfccardid));
        assertTrue(setup.findViewById(R.id.link_button).isEnabled());
        ((EditText) setup.findViewById(R.id.edt_matricno)).setText("BI19110003");
        setup.findViewById(R.id.link_button).performClick();
        idle();
        assertEquals("Tan Mei Ling", text(setup, R.id.tv_studentdesc));

        setup.onNewIntent(card);
        idle();
        assertEquals("BI19110003", text(setup, R.id.edt_matricno));
        assertEquals("", text(setup, R.id.tv_nfccardid));
        assertFalse(setup.findViewById(R.id.link_button).isEnabled());

        // Course C2 is used because the error test shows BI19110003 is not in C1. A present mark
        // here proves the link was stored on the server, not just on the setup screen.
        StartNFCActivity nfc = start(StartNFCActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT24503",
                "COURSECOPO_ATT_DAYDESC", "Week 1 lab", "COURSECOPO_ATT_DAYID", "D3", "COURSECOPOID", "C2");
        nfc.onNewIntent(card);
        idle();
        assertEquals("BI19110003 Tan Mei Ling: present", text(nfc, R.id.tv));
    }

    @Test
    public void linkingAnUnknownStudentShowsTheErrorAndAllowsAnotherTry() {
        SetupNFCcardActivity setup = start(SetupNFCcardActivity.class, "userinfo", lecturer());
        setup.onNewIntent(tag((byte) 0x04, (byte) 0xff, (byte) 0xee, (byte) 0x00, (byte) 0x11));
        idle();
        ((EditText) setup.findViewById(R.id.edt_matricno)).setText("XX000");
        setup.findViewById(R.id.link_button).performClick();
        idle();
        assertEquals("Student XX000 not found", dialogMessage());
        // The button stays enabled after the failed link, so another matric number can be tried on
        // the same card.
        assertTrue(setup.findViewById(R.id.link_button).isEnabled());
    }

    /**
     * The lecturer's pass screen draws a QR code with an expiry line. Its text must change both as
     * time passes and when the button is pressed. A student scanning the refreshed text is marked
     * for day D2, and that student's record then shows the tick on the second day.
     */
    @Test
    public void studentScansTheLecturersPassAndTheRecordShowsIt() {
        qrcodeAttActivity pass = start(qrcodeAttActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT14303",
                "COURSECOPO_ATT_DAYDESC", "Week 2 lecture", "COURSECOPO_ATT_DAYID", "D2", "COURSECOPOID", "C1");
        assertEquals("KT14303 Mobile Programming, Week 2 lecture", text(pass, R.id.tv_description));
        assertTrue(text(pass, R.id.tv_passdesc).startsWith("Expire: "));
        assertNotNull(((ImageView) pass.findViewById(R.id.iv_QRcode)).getDrawable());
        String shown = pass.xQRcode;
        // This runs the main-looper tasks that fall due within 61 seconds. The pass text is
        // expected to differ afterward with no user action.
        idleFor(61);
        assertNotEquals(shown, pass.xQRcode);
        pass.findViewById(R.id.link_button).performClick();
        idle();
        String refreshed = pass.xQRcode;
        assertNotEquals(shown, refreshed);

        SScanQRCActivity scan = start(SScanQRCActivity.class, "userinfo", student());
        // The text scanned is the latest code, not the one first shown.
        scanned(scan, refreshed);
        assertEquals("Attendance recorded: KT14303 Mobile Programming, Week 2 lecture", text(scan, R.id.tv));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.tv_success).getVisibility());

        StudentAttActivity record = record(student(), "A1");
        // On this test's server only the D2 scan above was made, so the first day stays blank.
        assertEquals(Arrays.asList("", "\u221A"), rows(record, "label0"));
    }

    @Test
    public void expiredPassIsRefusedAndOtherStudentsRecordsAreNotShown() {
        SScanQRCActivity scan = start(SScanQRCActivity.class, "userinfo", student());
        scanned(scan, "ATT-D1-0001");
        assertEquals("Attendance pass has expired", dialogMessage());
        // In LecturerTest, A2 is the record opened from the second listed student. The student
        // signed in here is refused it.
        record(student(), "A2");
        assertEquals("Record not found", dialogMessage());
    }

    @Test
    public void scannedUrlOpensTheWebPage() {
        SScanQRCActivity scan = start(SScanQRCActivity.class, "userinfo", student());
        scanned(scan, "https://portal.example/event?id=E1");
        Intent web = shadowOf(scan).getNextStartedActivity();
        assertEquals(".ExternalWebActivity", web.getComponent().getShortClassName());
        assertEquals("url", web.getStringExtra("module"));
        assertEquals("https://portal.example/event?id=E1", web.getStringExtra("url"));
        // The scan screen finishes once it hands the link over, so back does not return to it.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void lecturerScansAStudentsDigitalId() {
        SDigitalidActivity id = start(SDigitalidActivity.class, "userinfo", student());
        ScanQRCActivity scan = start(ScanQRCActivity.class, "userinfo", lecturer());
        // The ID text is taken from a separately started student screen. No camera or scanner app
        // is involved, only the result delivery in scanned.
        scanned(scan, id.xQRcode);
        assertEquals("Valid digital ID: BI19110001 Ali bin Abu", text(scan, R.id.tv));
        scanned(scan, "not a pass");
        assertEquals("QR code not recognised", dialogMessage());
        scanned(scan, "https://portal.example/x");
        assertEquals(".ExternalWebActivity", opened(scan));
    }
}
