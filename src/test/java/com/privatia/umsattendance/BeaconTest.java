/*
 * Drives the beacon screens without a radio. Each screen registers a RangeNotifier with
 * AltBeacon's BeaconManager singleton; scan calls every registered notifier with made-up beacons,
 * then advances the looper past the ten-second window so the screens send what they found to the
 * server. The singleton is reset before and after each test, so notifiers left by earlier screens
 * cannot receive a later test's scan. The checks read the lists, remarks and share intent built
 * from the server's answers.
 */
package com.privatia.umsattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Jobs 14, 15 and 22: ten-second beacon scans and what the service finds for them. */
public class BeaconTest extends AppTestBase {

    /**
     * The BLE feature and an enabled default Bluetooth adapter let the screens pass their device
     * checks before they start ranging.
     */
    @Before
    public void bluetoothPhone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconManager.setDistanceModelUpdateUrl(null);
        // Calling the @After method here as well means the first test also starts with no manager
        // left from an earlier class.
        resetBeaconManager();
    }

    @After
    public void resetBeaconManager() throws Exception {
        // sInstance is the static field that getInstanceForApplication returns. Nulling it makes
        // the next call build a new manager with no ranging notifiers.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The classroom beacons in range during the scan, then the end of the ten seconds. */
    private static void scan(int... minors) {
        // The beacons differ only in id3, the minor. They share one UUID and major 100 and have
        // the same signal values, so any distance derived from them is equal.
        Beacon[] beacons = new Beacon[minors.length];
        for (int i = 0; i < minors.length; i++) {
            beacons[i] = new Beacon.Builder().setId1("b9407f30-f5f8-466e-aff9-25556b57fe6d").setId2("100")
                    .setId3(String.valueOf(minors[i])).setRssi(-60).setTxPower(-59).build();
        }
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // A call with no minors sends an empty list; that is how the no-beacon tests are driven.
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            // The region's identifiers are all null, so it does not narrow which beacons it
            // covers.
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("iBeacon", null, null, null));
        }
        // Eleven seconds takes the looper past the ten-second scan, so delayed tasks posted for
        // its end run before this returns.
        idleFor(11);
    }

    private static String remarks(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_remarks)).getText().toString();
    }

    @Test
    public void lecturerBeaconAttendanceListsTheEventsFound() {
        // In this seed, minor 2 is the one with an event near it. The form is visible only when
        // the list has rows, as the next test shows for minor 1.
        beaconActivity beacon = start(beaconActivity.class, "userinfo", lecturer());
        scan(2);
        assertEquals(View.VISIBLE, beacon.findViewById(R.id.Main_form).getVisibility());
        assertEquals(Arrays.asList("Career talk"), rows(beacon, "EVENT"));
        assertEquals(Arrays.asList("Start: 2026-12-18 09:00"), rows(beacon, "ATDATE"));
    }

    @Test
    public void lecturerBeaconAttendanceShowsTheRemarksWhenNoEventIsNear() {
        beaconActivity beacon = start(beaconActivity.class, "userinfo", lecturer());
        scan(1);
        assertEquals("No event found near by", remarks(beacon));
        assertEquals(View.GONE, beacon.findViewById(R.id.Main_form).getVisibility());
    }

    /**
     * Both screens get an empty list. Each is expected to word the empty result differently in its
     * remarks.
     */
    @Test
    public void scanThatFindsNoBeaconSendsNothing() {
        SearchBeaconActivity search = start(SearchBeaconActivity.class, "userinfo", lecturer());
        scan();
        assertEquals("Beacon not found", remarks(search));
        sbeaconActivity student = start(sbeaconActivity.class, "userinfo", student());
        scan();
        assertEquals("No beacon found", remarks(student));
    }

    @Test
    public void classroomsNearByAreListedAndARowIsShared() {
        SearchBeaconActivity search = start(SearchBeaconActivity.class, "userinfo", lecturer());
        // The rows come back in the order asserted: the minor-1 classroom and then the minor-2
        // classroom.
        scan(1, 2);
        assertEquals(Arrays.asList("Classroom: Bilik Kuliah 1", "Classroom: Makmal Komputer 2"), rows(search, "CLASSROOMDESC"));
        ListView list = search.findViewById(R.id.list);
        // Position 1 is the minor-2 beacon. The null view shows the listener is expected to go by
        // position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(search).getNextStartedActivity();
        // The share is wrapped in a chooser; the actual ACTION_SEND intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text carries the major 100 and minor 2 of the pressed row. The distance is matched
        // loosely because it is computed from the signal values. The message argument prints the
        // real text if the match fails.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .matches("R2-100-2, Distance: .*Meter, Classroom: Makmal Komputer 2, R2"));
    }

    @Test
    public void classroomSearchOnAPhoneWithoutBluetoothSaysSo() {
        // Both the package feature and the adapter's support flag are turned off, so neither check
        // can find Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(SearchBeaconActivity.class, "userinfo", lecturer());
        assertEquals("Sorry, this device does not support Bluetooth LE.", dialogMessage());
    }

    @Test
    public void reopenedStudentBeaconScreenRangesWithItsOwnNotifierAlone() {
        // The first screen runs its full lifecycle to destroy before a second one starts on the
        // same manager.
        Robolectric.buildActivity(sbeaconActivity.class, new Intent().putExtra("userinfo", student())).setup().pause().stop().destroy();
        start(sbeaconActivity.class, "userinfo", student());
        // The count includes only the live screen's notifier, so the destroyed screen must have
        // removed its own.
        assertEquals(1, BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers().size());
    }

    @Test
    public void studentBeaconAttendanceRecordsTheClassAndListsTheEvent() {
        sbeaconActivity beacon = start(sbeaconActivity.class, "userinfo", student());
        scan(1, 2);
        // Classroom rows come first, in scan order, and the event row last. For the event row the
        // SECTION_NO field carries the event's name.
        assertEquals(Arrays.asList("KT14303 Mobile Programming", "KT24503 Web Services", "Event"), rows(beacon, "SUBJECT"));
        assertEquals(Arrays.asList("Section: 1", "Section: 2", "Career talk"), rows(beacon, "SECTION_NO"));
        assertEquals("Classroom: Bilik Kuliah 1", rows(beacon, "SLOT").get(0));

        StudentAttActivity record = start(StudentAttActivity.class, "userinfo", student(), "COURSEDESC", "KT14303",
                "COURSECOPO_ATTID", "A1", "COURSECOPOID", "C1");
        // After this scan, the student's record for course C1 shows the second day ticked and the
        // first blank.
        assertEquals(Arrays.asList("", "\u221A"), rows(record, "label0"));
    }
}
