/*
 * Lets a lecturer save one class day of a course through the web service, then moves on. onCreate
 * reads the course, the day id and the mode from the intent. The classroom button gets a classroom
 * from SelectClassroomActivity, which comes back through onActivityResult. The save button sends
 * the description, date, classroom id and mode in one call. The reply listener shows a progress
 * dialog while busy, checks the F1 status field and, on cmd 102, calls saved, which picks the next
 * screen by FORMMODE. Back and up cancel the running request and, in add mode, reopen DayActivity.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds a class day to a course (FORMMODE "ADD") or edits one (FORMMODE "EDIT"): its description,
 * date and classroom.
 */
public class AddDayActivity extends AppCompatActivity {
    /**
     * Request code for SelectClassroomActivity; onActivityResult accepts a reply only when this
     * code comes back with result code 2.
     */
    private static final int SELECT_CLASSROOM = 1;
    private UserInfo userinfo;
    private WSMSoap soap;
    private ProgressDialog progressBar;
    private EditText edt_description;
    private EditText edt_date;
    private TextView tv_classroom;
    /**
     * The course and day keys stay empty strings when the intent has no extras. xCLASSROOMID stays
     * empty until a classroom is picked, so saving before picking sends an empty classroom id.
     */
    private String xCOURSECOPOID = "";
    private String COURSEDESC = "";
    private String COURSECOPO_ATT_DAYID = "";
    private String FORMMODE = "ADD";
    private String xCLASSROOMID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_day);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        userinfo = new UserInfo();
        Intent intent = getIntent();
        // The defaults above, including FORMMODE "ADD", hold only when the intent carries no
        // extras at all.
        if (intent.getExtras() != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
            COURSEDESC = intent.getStringExtra("COURSEDESC");
            xCOURSECOPOID = intent.getStringExtra("COURSECOPOID");
            COURSECOPO_ATT_DAYID = intent.getStringExtra("COURSECOPO_ATT_DAYID");
            FORMMODE = intent.getStringExtra("FORMMODE");
        }
        ((TextView) findViewById(R.id.tv_description)).setText(COURSEDESC);
        edt_description = findViewById(R.id.edt_description);
        edt_description.setText(intent.getStringExtra("COURSECOPO_ATT_DAYDESC"));
        edt_date = findViewById(R.id.edt_date);
        tv_classroom = findViewById(R.id.tv_classroom);
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("In Progress...");
        findViewById(R.id.classroom_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this screen as the caller in the user info handed to the classroom picker.
                userinfo.setCurrentForm("ADDDAY");
                Intent i = new Intent(AddDayActivity.this, SelectClassroomActivity.class);
                i.putExtra("userinfo", userinfo);
                startActivityForResult(i, SELECT_CLASSROOM);
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // soap is assigned further down in onCreate, but this listener runs only on a
                // click after onCreate returns, so soap is set by then.
                soap.AppCourseCOPO_Att_day_Updt(userinfo, COURSECOPO_ATT_DAYID, xCOURSECOPOID,
                        edt_description.getText().toString(), edt_date.getText().toString(), xCLASSROOMID, FORMMODE);
            }
        });
        soap = new WSMSoap();
        soap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                progressBar.show();
            }

            @Override
            public void onComplete(String xmlString) {
                progressBar.dismiss();
                String errormsg;
                // An empty reply string takes its error text from soap.errormsg instead of from
                // the reply.
                if (xmlString.length() == 0) {
                    errormsg = soap.errormsg;
                } else {
                    // A reply counts as a success when the F1 status field contains SUCCESS
                    // anywhere, and the message is then cleared so no dialog appears. Only cmd 102
                    // leads to saved, with the day id read from the reply. A success with any
                    // other cmd leaves the form open without a message.
                    errormsg = soap.GetValue("#+F1#", "#-F1#", xmlString);
                    String cmd = soap.GetValue("[+F:CMD]", "[-F:CMD]", xmlString);
                    if (errormsg.indexOf("SUCCESS") >= 0) {
                        errormsg = "";
                        if (cmd.equalsIgnoreCase("102")) {
                            saved(soap.GetValue("[+F:COURSECOPO_ATT_DAYID]", "[-F:COURSECOPO_ATT_DAYID]", xmlString));
                        }
                    }
                }
                if (errormsg.length() > 0) {
                    showError("Error", errormsg);
                }
            }

            @Override
            public void onError(Throwable error) {
                showError("System Error", error.toString());
            }

            @Override
            public void onCancelled() {
                progressBar.dismiss();
            }
        });
    }

    /**
     * A new day goes on to WhatNextActivity; an edited one reports SAVED to DayActivity.
     */
    private void saved(String dayId) {
        // In add mode, the day id from the reply goes on to WhatNextActivity with the course keys
        // and the typed description. In edit mode, the caller gets RESULT_OK with STATUS "SAVED".
        // Either way this screen finishes.
        if (FORMMODE.equalsIgnoreCase("ADD")) {
            userinfo.setCurrentForm("ADDDAY");
            Intent i = new Intent(this, WhatNextActivity.class);
            i.putExtra("userinfo", userinfo);
            i.putExtra("COURSEDESC", COURSEDESC);
            i.putExtra("COURSECOPOID", xCOURSECOPOID);
            i.putExtra("COURSECOPO_ATT_DAYDESC", edt_description.getText().toString());
            i.putExtra("COURSECOPO_ATT_DAYID", dayId);
            startActivity(i);
        } else {
            Intent result = new Intent();
            result.putExtra("STATUS", "SAVED");
            setResult(RESULT_OK, result);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // SelectClassroomActivity answers with result code 2
        if (requestCode == SELECT_CLASSROOM && resultCode == 2 && intent != null) {
            tv_classroom.setText(intent.getStringExtra("DESCRIPTION"));
            xCLASSROOMID = intent.getStringExtra("CLASSROOMID");
        }
    }

    private void showError(String title, String message) {
        // The dialog cannot be cancelled with back, so only its OK button closes it.
        AlertDialog dialog = new AlertDialog.Builder(AddDayActivity.this).create();
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Any exception from cancelling is swallowed, so back still finishes the screen.
        try {
            soap.cancelTask();
        } catch (Exception e) {
        }
        finish();
        // DayActivity finished itself before opening a new day, so it is opened again
        if (FORMMODE.equalsIgnoreCase("ADD")) {
            Intent i = new Intent(this, DayActivity.class);
            i.putExtra("userinfo", userinfo);
            i.putExtra("COURSEDESC", COURSEDESC);
            i.putExtra("COURSECOPOID", xCOURSECOPOID);
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
