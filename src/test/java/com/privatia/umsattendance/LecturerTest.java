/*
 * Drives the lecturer's screens one after another. Robolectric starts nothing on its own, so each
 * next screen is built from the intent the previous one queued, taken with getNextStartedActivity.
 * Results are handed back with receiveResult. Lists come from the WsmServer each test gets. A new
 * DayActivity is started after changes to show they were stored rather than only drawn. Dialogs
 * are answered through ShadowAlertDialog's latest dialog, so each step must run after the dialog
 * it expects has appeared.
 */
package com.privatia.umsattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 7, 11, 12 and 24: the lecturer's home, courses, class days and student lists. */
public class LecturerTest extends AppTestBase {

    private static DayActivity days(String course) {
        // The course id decides which days the server returns. COURSEDESC is only passed on to the
        // screen.
        return start(DayActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT14303 Mobile Programming, 2026/2027 Semester 1",
                "COURSECOPOID", course);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Only the newest dialog can be answered. The confirmation chains below therefore click one
     * button per dialog, in the order the dialogs appear.
     */
    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Long-presses a day row and picks Edit (0), Delete (1) or List Student (2). */
    private static void dayMenu(DayActivity day, int row, int item) {
        ListView list = day.findViewById(R.id.list);
        // The row index is given as both position and id. The null view shows the listener is
        // expected to go by position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        // The long press opens a dialog with a list of items, and the item index picks from that
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void lecturerHomeOpensItsScreensAboutAndSignsOut() {
        // A stored password is put in MySetting first. The sign-out step at the end can then show
        // that the table is emptied.
        MySetting db = new MySetting(RuntimeEnvironment.getApplication());
        db.open();
        db.createEntry("USERPWD", "lect01pw");
        db.close();
        UserInfo user = lecturer();
        // A message in the user info makes MainActivity show it in a dialog as soon as it starts.
        user.setAPPVMSG("Version 1.91 is available. Please update the app.");
        MainActivity main = start(MainActivity.class, "userinfo", user);
        assertEquals("Version 1.91 is available. Please update the app.", dialogMessage());
        assertEquals("Dr. Aminah binti Hassan", ((TextView) main.findViewById(R.id.tv_welcome)).getText().toString());
        // Each button is checked by reading the screen it queued. opened removes that intent, so
        // the next check cannot see it.
        click(main, R.id.course_button);
        assertEquals(".CourseListActivity", opened(main));
        click(main, R.id.scan_button);
        assertEquals(".ScanQRCActivity", opened(main));
        click(main, R.id.beacon_button);
        assertEquals(".beaconActivity", opened(main));
        click(main, R.id.searchbeacon_button);
        assertEquals(".SearchBeaconActivity", opened(main));

        menu(main, R.id.action_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        // The About screen is built from the intent Main queued. Its welcome text shows it
        // received the user info as well.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("UMS Attendance 1.90", ((TextView) aboutScreen.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Dr. Aminah binti Hassan", ((TextView) aboutScreen.findViewById(R.id.tv_welcome)).getText().toString());

        menu(main, R.id.action_signout);
        assertEquals(".LoginActivity", opened(main));
        assertTrue(main.isFinishing());
        db.open();
        Cursor c = db.getData_Cursor();
        // The store had one row before sign-out; zero rows now means signing out cleared it.
        assertEquals(0, c.getCount());
        db.close();
    }

    @Test
    public void courseListSearchesAndOpensTheDays() {
        CourseListActivity courses = start(CourseListActivity.class, "userinfo", lecturer());
        assertEquals(Arrays.asList("KT14303 Mobile Programming", "KT24503 Web Services"), rows(courses, "label1"));
        ((EditText) courses.findViewById(R.id.searchtext)).setText("web");
        click(courses, R.id.find_button);
        assertEquals(Arrays.asList("KT24503 Web Services"), rows(courses, "label1"));
        // Position 0 is taken from the filtered list, so it yields C2 rather than C1, the first
        // course before the search.
        shadowOf((ListView) courses.findViewById(R.id.list)).performItemClick(0);
        Intent next = shadowOf(courses).getNextStartedActivity();
        assertEquals("C2", next.getStringExtra("COURSECOPOID"));
        assertEquals("KT24503 Web Services, 2026/2027 Semester 1", next.getStringExtra("COURSEDESC"));
        ((EditText) courses.findViewById(R.id.searchtext)).setText("chemistry");
        // A search with no match must empty the list. rows also returns an empty list when the
        // adapter is null.
        click(courses, R.id.find_button);
        assertEquals(Arrays.asList(), rows(courses, "label1"));
    }

    @Test
    public void dayListDeletesADayAndOpensAttendanceTaking() {
        DayActivity day = days("C1");
        assertEquals(Arrays.asList("Week 1 lecture", "Week 2 lecture"), rows(day, "label1"));
        assertEquals(Arrays.asList("Bilik Kuliah 1", "Bilik Kuliah 1"), rows(day, "label3"));
        // Item 1 is Delete. It leads to two dialogs in turn, a confirmation and then "Done", and
        // each is answered with its positive button.
        dayMenu(day, 0, 1);
        assertEquals("Delete this day?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Done", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Week 2 lecture"), rows(day, "label1"));

        // After the delete, row 0 is the second-week lecture, so its id D2 is the one carried to
        // attendance taking below.
        dayMenu(day, 0, 2);
        assertEquals(".ListStudentActivity", opened(day));
        shadowOf((ListView) day.findViewById(R.id.list)).performItemClick(0);
        Intent next = shadowOf(day).getNextStartedActivity();
        assertEquals(".StartNFCActivity", next.getComponent().getShortClassName());
        assertEquals("D2", next.getStringExtra("COURSECOPO_ATT_DAYID"));
        // Opening attendance from a day row also finishes the day list.
        assertTrue(day.isFinishing());
    }

    @Test
    public void dayListShowsAnErrorForACourseOfAnotherLecturer() {
        // C9 is not one of this lecturer's courses, so the day list shows the server's error
        // instead of rows.
        days("C9");
        assertEquals("Course not found", dialogMessage());
    }

    @Test
    public void addedDayWithItsClassroomAppearsAndWhatNextOpensItsScreens() {
        DayActivity day = days("C1");
        menu(day, R.id.action_newday);
        Intent add = shadowOf(day).getNextStartedActivity();
        // FORMMODE tells AddDayActivity to create a day; the edit test gets a prefilled form
        // instead.
        assertEquals("ADD", add.getStringExtra("FORMMODE"));
        AddDayActivity addDay = Robolectric.buildActivity(AddDayActivity.class, add).setup().get();
        ((EditText) addDay.findViewById(R.id.edt_description)).setText("Week 3 lecture");
        ((EditText) addDay.findViewById(R.id.edt_date)).setText("2026-09-21");

        click(addDay, R.id.classroom_button);
        Intent select = shadowOf(addDay).getNextStartedActivity();
        SelectClassroomActivity classroom = Robolectric.buildActivity(SelectClassroomActivity.class, select).setup().get();
        ((EditText) classroom.findViewById(R.id.searchtext)).setText("makmal");
        click(classroom, R.id.find_button);
        shadowOf((ListView) classroom.findViewById(R.id.list)).performItemClick(0);
        // The classroom screen answers with result code 2, not RESULT_OK. The same code is passed
        // back so AddDayActivity treats it as a chosen classroom.
        assertEquals(2, shadowOf(classroom).getResultCode());
        // The original request intent is passed with the result, so the adding screen matches the
        // answer to its classroom request.
        shadowOf(addDay).receiveResult(select, 2, shadowOf(classroom).getResultIntent());
        assertEquals("Makmal Komputer 2", ((TextView) addDay.findViewById(R.id.tv_classroom)).getText().toString());

        click(addDay, R.id.save_button);
        Intent whatNext = shadowOf(addDay).getNextStartedActivity();
        assertEquals(".WhatNextActivity", whatNext.getComponent().getShortClassName());
        assertEquals("Week 3 lecture", whatNext.getStringExtra("COURSECOPO_ATT_DAYDESC"));
        // Saving replaces the adding screen with WhatNextActivity instead of returning to the day
        // list.
        assertTrue(addDay.isFinishing());

        WhatNextActivity next = Robolectric.buildActivity(WhatNextActivity.class, whatNext).setup().get();
        click(next, R.id.start_button);
        Intent nfc = shadowOf(next).getNextStartedActivity();
        assertEquals(".StartNFCActivity", nfc.getComponent().getShortClassName());
        // The day id created by the save travels unchanged from WhatNext to attendance taking.
        assertEquals(whatNext.getStringExtra("COURSECOPO_ATT_DAYID"), nfc.getStringExtra("COURSECOPO_ATT_DAYID"));
        click(next, R.id.list_button);
        assertEquals(".ListStudentActivity", opened(next));
        // Back from WhatNext reopens the day list rather than the closed adding screen.
        next.onBackPressed();
        assertEquals(".DayActivity", opened(next));

        // Each days call starts a new screen that loads from the server, which shows the new day
        // and its classroom were stored. label3 holds the classroom.
        assertEquals(Arrays.asList("Week 1 lecture", "Week 2 lecture", "Week 3 lecture"), rows(days("C1"), "label1"));
        assertEquals("Makmal Komputer 2", rows(days("C1"), "label3").get(2));
    }

    @Test
    public void editedDayChangesInTheList() {
        DayActivity day = days("C1");
        // Item 0 is Edit. The form opens filled with the first day's description.
        dayMenu(day, 0, 0);
        Intent edit = shadowOf(day).getNextStartedActivity();
        AddDayActivity addDay = Robolectric.buildActivity(AddDayActivity.class, edit).setup().get();
        EditText description = addDay.findViewById(R.id.edt_description);
        assertEquals("Week 1 lecture", description.getText().toString());
        description.setText("Week 1 introduction");
        click(addDay, R.id.save_button);
        assertTrue(addDay.isFinishing());
        // The day list reloads only once the edit's result reaches it. The idle then lets that
        // reload's reply fill the rows.
        shadowOf(day).receiveResult(edit, Activity.RESULT_OK, shadowOf(addDay).getResultIntent());
        idle();
        assertEquals(Arrays.asList("Week 1 introduction", "Week 2 lecture"), rows(day, "label1"));
    }

    @Test
    public void addingADayWithoutDescriptionShowsTheErrorAndBackReopensTheDays() {
        // The day fields are empty and FORMMODE is ADD, as for a new day. The empty description is
        // what triggers the check.
        AddDayActivity addDay = start(AddDayActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT14303",
                "COURSECOPOID", "C1", "COURSECOPO_ATT_DAYDESC", "", "COURSECOPO_ATT_DAYID", "", "FORMMODE", "ADD");
        click(addDay, R.id.save_button);
        assertEquals("Please enter the description", dialogMessage());
        // The error keeps the form open, so nothing typed is lost.
        assertFalse(addDay.isFinishing());
        addDay.onBackPressed();
        Intent back = shadowOf(addDay).getNextStartedActivity();
        assertEquals(".DayActivity", back.getComponent().getShortClassName());
        assertEquals("C1", back.getStringExtra("COURSECOPOID"));
    }

    @Test
    public void classroomSearchThatFindsNothingClearsTheList() {
        SelectClassroomActivity classroom = start(SelectClassroomActivity.class, "userinfo", lecturer());
        ((EditText) classroom.findViewById(R.id.searchtext)).setText("makmal");
        click(classroom, R.id.find_button);
        ((EditText) classroom.findViewById(R.id.searchtext)).setText("auditorium");
        // The second search finds nothing, and the rows from the first search must not remain.
        click(classroom, R.id.find_button);
        assertEquals(Arrays.asList(), rows(classroom, "label1"));
    }

    @Test
    public void classroomSearchGoesWithTheScreenThatMadeIt() {
        UserInfo stale = lecturer();
        // The password differs from the one lecturer() uses, so the server's answer to this search
        // is not a normal list.
        stale.setUserCodePwdLoginSuccess("Dr. Aminah binti Hassan", "lect01", "old", "U1001", "AD", "1", "L", "PH1001", "N");
        ActivityController<SelectClassroomActivity> screen = Robolectric.buildActivity(SelectClassroomActivity.class,
                new Intent().putExtra("userinfo", stale)).setup();
        // No idle runs here. The search is made at once, but its reply waits on the main looper
        // until after recreate has replaced the screen.
        screen.get().findViewById(R.id.find_button).performClick();
        screen.recreate();
        idle();
        // The reply reaches the looper only after the old screen is gone. No dialog is expected to
        // be showing at that point.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void blankClassroomAnswersClassroomZero() {
        SelectClassroomActivity classroom = start(SelectClassroomActivity.class, "userinfo", lecturer());
        click(classroom, R.id.blank_button);
        // The blank choice answers with the same code 2 as a picked classroom, and with classroom
        // id "0".
        assertEquals(2, shadowOf(classroom).getResultCode());
        assertEquals("0", shadowOf(classroom).getResultIntent().getStringExtra("CLASSROOMID"));
    }

    @Test
    public void studentListOpensTheStudentsRecord() {
        ListStudentActivity students = start(ListStudentActivity.class, "userinfo", lecturer(), "COURSEDESC", "KT14303",
                "COURSECOPO_ATT_DAYDESC", "Week 1 lecture", "COURSECOPO_ATT_DAYID", "D1", "COURSECOPOID", "C1");
        assertEquals(Arrays.asList("BI19110001", "BI19110002"), rows(students, "label1"));
        assertEquals(Arrays.asList("Ali bin Abu", "Siti binti Omar"), rows(students, "label2"));
        // No attendance has been taken in this test, so every tick column is empty.
        assertEquals(Arrays.asList("", ""), rows(students, "label0"));
        shadowOf((ListView) students.findViewById(R.id.list)).performItemClick(1);
        Intent record = shadowOf(students).getNextStartedActivity();
        assertEquals(".StudentAttActivity", record.getComponent().getShortClassName());
        // Row 1 is the second student, whose record id is A2. The record id follows the row
        // clicked.
        assertEquals("A2", record.getStringExtra("COURSECOPO_ATTID"));
    }
}
