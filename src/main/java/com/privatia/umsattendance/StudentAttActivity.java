/*
 * Shows one student's attendance in one course, read from the web service. onCreate reads the
 * course text and attendance id from the intent, wires a listener and calls load. load sends the
 * student request for user type S and the lecturer request otherwise. On success, the header gets
 * the student description appended. Each reply row becomes a list row with its number, a tick when
 * a check status is present, the day description and the check date. The refresh item repeats
 * load, and back or up cancels the running request.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One student's attendance record in one course: each class day with its date and a mark when
 * present. A lecturer reads it with cmd 107, a student (user type S) with cmd 201.
 */
public class StudentAttActivity extends AppCompatActivity {
    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    private String COURSEDESC = "";
    private String COURSECOPO_ATTID = "";
    private TextView tv_description;
    private View mStatusView;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_student);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        userinfo = new UserInfo();
        Intent i = getIntent();
        // Without extras the fields keep their defaults: a blank UserInfo, whose empty user type
        // load treats as a lecturer, and an empty attendance id.
        if (i.getExtras() != null) {
            userinfo = (UserInfo) i.getSerializableExtra("userinfo");
            COURSEDESC = i.getStringExtra("COURSEDESC");
            COURSECOPO_ATTID = i.getStringExtra("COURSECOPO_ATTID");
        }
        tv_description = findViewById(R.id.tv_description);
        tv_description.setText(COURSEDESC);
        mStatusView = findViewById(R.id.progress_status);
        mStatusView.setVisibility(View.GONE);
        list = findViewById(R.id.list);
        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String response) {
                String strError;
                if (response.length() == 0) {
                    strError = wsmSoap.errormsg;
                } else {
                    strError = wsmSoap.GetValue("#+F1#", "#-F1#", response);
                    if (strError.indexOf("SUCCESS") >= 0) {
                        strError = "";
                        // The header is rebuilt from COURSEDESC on each reply, so a refresh does
                        // not append the student text twice.
                        tv_description.setText(COURSEDESC + ", " + wsmSoap.GetValue("[+F:STUDENTDESC]", "[-F:STUDENTDESC]", response));
                        int v = 0;
                        try {
                            // A missing or non-numeric ROW count leaves 0 rows and an empty list.
                            v = Integer.parseInt(wsmSoap.GetValue("[+ROW]", "[-ROW]", response));
                        } catch (NumberFormatException ex) {
                        }
                        List<Map<String, String>> aList = new ArrayList<Map<String, String>>();
                        for (int i = 1; i <= v; i++) {
                            Map<String, String> hm = new HashMap<String, String>();
                            // labelA is the 1-based row number, so the third day shows "3".
                            hm.put("labelA", String.valueOf(i));
                            // a present day is marked with a tick
                            String m = wsmSoap.GetValue("[+F" + i + ":COURSECOPO_ATT_CHECKSTATUS]", "[-F" + i + ":COURSECOPO_ATT_CHECKSTATUS]", response);
                            hm.put("label0", m.length() > 0 ? "\u221A" : "");
                            hm.put("label1", wsmSoap.GetValue("[+F" + i + ":DESCRIPTION]", "[-F" + i + ":DESCRIPTION]", response));
                            hm.put("label2", wsmSoap.GetValue("[+F" + i + ":COURSECOPO_ATT_CHECKDATE]", "[-F" + i + ":COURSECOPO_ATT_CHECKDATE]", response));
                            aList.add(hm);
                        }
                        list.setAdapter(new SimpleAdapter(StudentAttActivity.this, aList, R.layout.liststudentrow,
                                new String[]{"labelA", "label0", "label1", "label2"},
                                new int[]{R.id.labelA, R.id.label0, R.id.label1, R.id.label2}));
                    }
                }
                if (strError.length() > 0) {
                    showError("Error", strError);
                }
                // signout is asked about every reply, even a success where strError is empty; when
                // it reports true the screen finishes.
                if (wsmSoap.signout(strError, StudentAttActivity.this)) {
                    finish();
                }
                // The progress view is hidden last, after the list or the error dialog is in
                // place.
                mStatusView.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable ex) {
                showError("System Error", ex.toString());
            }

            @Override
            public void onInit() {
                mStatusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                mStatusView.setVisibility(View.GONE);
            }
        });
        load();
    }

    private void load() {
        // The type is compared without regard to case, so "s" also takes the student request.
        if (userinfo.getUserType().equalsIgnoreCase("S")) {
            wsmSoap.SAppCourseCOPO_Att_StdD(userinfo, COURSECOPO_ATTID);
        } else {
            wsmSoap.AppCourseCOPO_Att_StdD(userinfo, COURSECOPO_ATTID);
        }
    }

    private void showError(String title, String message) {
        AlertDialog dlg = new AlertDialog.Builder(StudentAttActivity.this).create();
        dlg.setCancelable(false);
        dlg.setTitle(title);
        dlg.setMessage(message);
        // The label-only setButton adds a positive button. Because the dialog is not cancelable,
        // OK is the only way to close it.
        dlg.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    @Override
    public void onBackPressed() {
        try {
            wsmSoap.cancelTask();
        } catch (Exception ex) {
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_liststudent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Refresh reruns the same request, and the reply replaces the list.
            load();
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
