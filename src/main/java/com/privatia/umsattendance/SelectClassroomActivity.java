/*
 * Lets the user search classrooms by text and pick one to send back to the calling screen. The
 * find button sends the text through wsmSoap.AppClassroom_search. The listener turns the reply's
 * numbered DESCRIPTION and CLASSROOMID fields into list rows. Tapping a row, or the blank button,
 * sets result code 2 with DESCRIPTION and CLASSROOMID extras and closes the screen through
 * onBackPressed, which also cancels any pending search.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectClassroomActivity extends AppCompatActivity {

    private View mFormView;
    private ListView list;
    private View mStatusView;
    private ImageButton findBtn;
    private EditText msearchtext;
    /**
     * Each screen has its own client; onDestroy cancels its pending search.
     */
    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    /**
     * Shown by the listener's onInit, dismissed on complete, on cancel and in onDestroy.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_classroom);

        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        if (extras != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
            // A missing "userinfo" extra falls back to an empty UserInfo, so the later
            // setCurrentForm calls always have an object.
            if (userinfo == null) {
                userinfo = new UserInfo();
            }
        }

        msearchtext = findViewById(R.id.searchtext);

        mFormView = findViewById(R.id.Main_form);
        list = findViewById(R.id.list);

        progressBar = new ProgressDialog(this);
        progressBar.setMessage("In Progress...");

        wsmSoap = new WSMSoap();
        // onComplete parses the search reply into rows, and onInit and onCancelled show and hide
        // the progress dialog.
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String s) {
                AlertDialog alertDialog = new AlertDialog.Builder(SelectClassroomActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String errormsg = "";

                // An empty reply means the request failed, and wsmSoap.errormsg holds the reason.
                if (s.length() == 0) {
                    errormsg = wsmSoap.errormsg;
                } else {
                    String F1 = "";
                    // Status text between "#+F1#" and "#-F1#"; SUCCESS anywhere in it means the
                    // rows below are valid.
                    F1 = wsmSoap.GetValue("#+F1#", "#-F1#", s);

                    if (F1.indexOf("SUCCESS") >= 0) {
                        int rows;
                        try {
                            // A missing or non-numeric ROW count becomes 0, which builds no rows
                            // and clears the list.
                            rows = Integer.parseInt(wsmSoap.GetValue("[+ROW]", "[-ROW]", s));
                        } catch (NumberFormatException nfe) {
                            rows = 0;
                        }

                        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                        Map<String, String> listitem; // String, String -- one row

                        // With rows = 3 the loop reads DESCRIPTION and CLASSROOMID for F1, F2 and
                        // F3.
                        for (int j = 1; j <= rows; j++) {
                            listitem = new HashMap<String, String>(2);

                            String Description = wsmSoap.GetValue("[+F" + j + ":DESCRIPTION]", "[-F" + j + ":DESCRIPTION]", s);
                            // Key "label1" is the one the adapter binds to R.id.label1 and the one
                            // the row click reads back.
                            listitem.put("label1", Description);

                            String ClassRoomID = wsmSoap.GetValue("[+F" + j + ":CLASSROOMID]", "[-F" + j + ":CLASSROOMID]", s);
                            listitem.put("CLASSROOMID", ClassRoomID);

                            data.add(listitem);
                        }

                        // An empty result clears the list.
                        if (!data.isEmpty()) {
                            SimpleAdapter adapter = new SimpleAdapter(SelectClassroomActivity.this, data,
                                    R.layout.selectclassroomrow,
                                    new String[]{"label1"},
                                    new int[]{R.id.label1}
                            );
                            list.setAdapter(adapter);
                        } else {
                            list.setAdapter(null);
                        }
                    } else {
                        // A failed status shows F1 as an untitled message; errormsg stays empty,
                        // so the block below does not show a second alert.
                        alertDialog.setMessage(F1);
                        alertDialog.show();
                    }
                }

                if (errormsg.length() > 0) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errormsg);
                    alertDialog.show();
                }

                progressBar.dismiss();
            }

            @Override
            public void onError(Throwable th) {
                AlertDialog alertDialog = new AlertDialog.Builder(SelectClassroomActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                alertDialog.setMessage(th.toString());

                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

            @Override
            public void onInit() {
                progressBar.show();
            }

            @Override
            public void onCancelled() {
                progressBar.dismiss();
            }
        });

        findBtn=findViewById(R.id.find_button);
        findBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever text is in the field, empty included, and the reply arrives in
                // onComplete.
                wsmSoap.AppClassroom_search(userinfo, msearchtext.getText().toString());
            }
        });

        findViewById(R.id.blank_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userinfo.setCurrentForm("SELECTCLASSROOM");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("DESCRIPTION","");
                // The blank choice returns an empty description and id "0" under the same result
                // code 2 as a picked row.
                returnIntent.putExtra("CLASSROOMID","0");
                setResult(2,returnIntent);
                // setResult comes before onBackPressed, which finishes the screen, so the caller
                // receives this result.
                onBackPressed();
            }
        });

        registerForContextMenu(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Items are the maps built in onComplete, carrying label1 and CLASSROOMID.
                Map<String, String> m = (Map<String, String>) adapter.getItemAtPosition(position);

                String label1 = m.get("label1");
                String classid = m.get("CLASSROOMID");

                userinfo.setCurrentForm("SELECTCLASSROOM");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("DESCRIPTION",label1);
                returnIntent.putExtra("CLASSROOMID",classid);

                setResult(2,returnIntent);
                onBackPressed();

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button acts as back
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            // Any exception from cancelTask is swallowed, so finish always runs.
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A search still running when the screen goes, for example on rotation, goes with it.
        progressBar.dismiss();
        try {
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the menu be displayed.
        return true;
    }

}
