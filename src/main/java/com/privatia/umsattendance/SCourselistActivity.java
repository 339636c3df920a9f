/*
 * Lists the student's courses from the web service, filtered by the search text. A listener shows
 * a progress view while a request runs, then turns the reply into rows of subject, session and a
 * hidden attendance id for a SimpleAdapter. The same search runs once on opening and again on each
 * find-button tap. Tapping a row opens StudentAttActivity for that row's attendance id. Back or up
 * cancels a running request.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The student's courses (cmd 200), searched by the text in the search box; a tap opens the
 * student's attendance record of that course.
 */
public class SCourselistActivity extends AppCompatActivity {
    private WSMSoap soap;
    private View mStatusView;
    private ListView list;
    private EditText msearchtext;
    private UserInfo userinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        // A missing "userinfo" extra falls back to a blank UserInfo.
        userinfo = (UserInfo) getIntent().getSerializableExtra("userinfo");
        if (userinfo == null) userinfo = new UserInfo();
        msearchtext = findViewById(R.id.searchtext);
        mStatusView = findViewById(R.id.progress_status);
        mStatusView.setVisibility(View.GONE);
        list = findViewById(R.id.list);
        soap = new WSMSoap();
        soap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                mStatusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(String xmlString) {
                mStatusView.setVisibility(View.GONE);
                // An empty reply takes its message from soap.errormsg; otherwise the F1 status
                // field is read.
                String errormsg = xmlString.length() == 0 ? soap.errormsg : soap.GetValue("#+F1#", "#-F1#", xmlString);
                // A message without SUCCESS is shown in a dialog, and the screen also finishes
                // when signout reports true for it. The list keeps whatever it showed before.
                if (errormsg.indexOf("SUCCESS") < 0) {
                    new AlertDialog.Builder(SCourselistActivity.this).setTitle("Error").setMessage(errormsg)
                            .setCancelable(false).setPositiveButton("OK", null).show();
                    if (soap.signout(errormsg, SCourselistActivity.this)) finish();
                    return;
                }
                int nbrRW = 0;
                try {
                    // The ROW field gives the row count; a missing or non-numeric count stays 0
                    // and the list becomes empty.
                    nbrRW = Integer.parseInt(soap.GetValue("[+ROW]", "[-ROW]", xmlString));
                } catch (NumberFormatException nfe) {
                }
                List<Map<String, String>> courses = new ArrayList<>();
                // Rows are numbered from 1: with a count of 2 the loop reads the F1 markers, such
                // as [+F1:SUBJECTDESC], and then the F2 ones.
                for (int i = 1; i <= nbrRW; i++) {
                    Map<String, String> data = new HashMap<>();
                    data.put("label1", soap.GetValue("[+F" + i + ":SUBJECTDESC]", "[-F" + i + ":SUBJECTDESC]", xmlString));
                    data.put("label2", soap.GetValue("[+F" + i + ":SESSIONDESC]", "[-F" + i + ":SESSIONDESC]", xmlString));
                    // The attendance id is kept in the row map but not bound to a view, so the
                    // click handler can read it back.
                    data.put("COURSECOPO_ATTID", soap.GetValue("[+F" + i + ":COURSECOPO_ATTID]", "[-F" + i + ":COURSECOPO_ATTID]", xmlString));
                    courses.add(data);
                }
                list.setAdapter(new SimpleAdapter(SCourselistActivity.this, courses, R.layout.mainrow,
                        new String[]{"label1", "label2"}, new int[]{R.id.label1, R.id.label2}));
            }

            @Override
            public void onError(Throwable error) {
                new AlertDialog.Builder(SCourselistActivity.this).setTitle("System Error").setMessage(error.toString())
                        .setCancelable(false).setPositiveButton("OK", null).show();
            }

            @Override
            public void onCancelled() {
                mStatusView.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.find_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soap.SAppCourseCOPO_ByStudent(userinfo, msearchtext.getText().toString());
            }
        });
        // The first search runs at once with whatever text the box holds at start.
        soap.SAppCourseCOPO_ByStudent(userinfo, msearchtext.getText().toString());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // SimpleAdapter returns the map built for that row, so the hidden attendance id is
                // there.
                Map<String, String> row = (Map<String, String>) list.getItemAtPosition(position);
                userinfo.setCurrentForm("SCOURSELIST");
                Intent intent = new Intent(SCourselistActivity.this, StudentAttActivity.class);
                intent.putExtra("userinfo", userinfo);
                // The course text joins subject and session with a comma, so "Maths" and "Sem 1"
                // become "Maths, Sem 1".
                intent.putExtra("COURSEDESC", row.get("label1") + ", " + row.get("label2"));
                intent.putExtra("COURSECOPO_ATTID", row.get("COURSECOPO_ATTID"));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Any exception from cancelling is swallowed, so back still closes the screen.
        try {
            soap.cancelTask();
        } catch (Exception e) {
        }
        finish();
    }
}
