/*
 * Shows a searchable list of courses built from WSMSoap replies, and opens DayActivity for the
 * course that is tapped. A query runs once at start and again on each press of the find button,
 * and every reply goes through the same listener. onInit and onComplete/onCancelled wrap each
 * request with showProgress, which cross-fades between the progress view and the form. GetValue
 * pulls marked substrings out of the reply: a status field, a row count, and fields for each row
 * numbered from 1. Back and up both call cancelTask on the soap object, ignoring any exception,
 * and then finish.
 */
package com.privatia.umsattendance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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

/**
 * Lists the courses returned by the WSMSoap course query and opens DayActivity for the row that is
 * tapped.
 */
public class CourseListActivity extends AppCompatActivity {
    private WSMSoap soap;
    private View mStatusView;
    private View mFormView;
    private ImageButton findBtn;
    private ListView list;
    private EditText msearchtext;

    /**
     * Never null once onCreate has run: it starts as a new UserInfo, is replaced by the "userinfo"
     * extra, and falls back to a new instance if that extra is absent. It is sent with every query
     * and passed on to DayActivity.
     */
    private UserInfo userinfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        if (extras != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
            if (userinfo == null) userinfo = new UserInfo();
            if (!userinfo.getCurrentForm().equalsIgnoreCase("LOGIN"))
                if (userinfo.getCurrentForm().equalsIgnoreCase("BARCODE")) {
                }

        }

        msearchtext = findViewById(R.id.searchtext);
        mFormView = findViewById(R.id.Main_form);
        mStatusView = findViewById(R.id.progress_status);
        // The progress view starts hidden, so the form shows until the first onInit calls
        // showProgress(true).
        mStatusView.setVisibility(View.GONE);
        list = findViewById(R.id.list);

        // One listener serves both the first load and every search. Each successful reply replaces
        // the list adapter.
        soap = new WSMSoap();
        soap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                showProgress(true);
            }

            @Override
            public void onComplete(String xmlString) {
                final AlertDialog dialog = new AlertDialog.Builder(CourseListActivity.this).create();
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String errormsg = "";
                // An empty reply takes its message from soap.errormsg, and the list keeps its
                // current adapter. The error dialog below appears only if that message is
                // non-empty.
                if (xmlString.length() == 0) {
                    errormsg = soap.errormsg;
                } else {
                    // The reply counts as a success if the text between "#+F1#" and "#-F1#"
                    // contains "SUCCESS" anywhere. Otherwise that same text becomes the dialog
                    // message.
                    String str = soap.GetValue("#+F1#", "#-F1#", xmlString);
                    if (str.indexOf("SUCCESS") >= 0) {
                        String rw = soap.GetValue("[+ROW]", "[-ROW]", xmlString);
                        int nbrRW = 0;
                        try {
                            // A missing or non-numeric row count leaves nbrRW at 0, so no rows are
                            // read and the list is cleared.
                            nbrRW = Integer.parseInt(rw);
                        } catch (NumberFormatException nfe) {
                        }

                        List<Map<String, String>> contacts = new ArrayList<>();
                        // Rows are numbered from 1 up to nbrRW. For a count of 2, the loop reads
                        // "[+F1:SUBJECTDESC]"…"[-F1:SUBJECTDESC]" and then the same tags with F2.
                        // label3 holds the course id that the row click sends on.
                        for (int i = 1; i <= nbrRW; i++) {
                            Map<String, String> data = new HashMap<>(2);
                            data.put("label1", soap.GetValue("[+F" + i + ":SUBJECTDESC]", "[-F" + i + ":SUBJECTDESC]", xmlString));
                            data.put("label2", soap.GetValue("[+F" + i + ":SESSIONDESC]", "[-F" + i + ":SESSIONDESC]", xmlString));
                            data.put("label3", soap.GetValue("[+F" + i + ":COURSECOPOID]", "[-F" + i + ":COURSECOPOID]", xmlString));
                            contacts.add(data);
                        }

                        // With zero rows the list is cleared, so an empty search result shows no
                        // courses.
                        if (!contacts.isEmpty()) {
                            // The key and view-id arrays are matched by position: label1 goes to
                            // R.id.label1, label2 to R.id.label2 and label3 to R.id.label3. The
                            // row layout must contain all three ids.
                            SimpleAdapter adapter = new SimpleAdapter(
                                    CourseListActivity.this,
                                    contacts,
                                    R.layout.mainrow,
                                    new String[]{"label1", "label2", "label3" },
                                    new int[]{R.id.label1, R.id.label2, R.id.label3}
                            );

                            list.setAdapter(adapter);

                        } else {
                            list.setAdapter(null);
                        }

                    } else {
                        dialog.setMessage(str);
                        dialog.show();
                    }
                }

                // errormsg is set only in the empty-reply branch, so only that path gets the
                // "Error" title.
                if (errormsg.length() > 0) {
                    dialog.setCancelable(false);
                    dialog.setTitle("Error");
                    dialog.setMessage(errormsg);
                    dialog.show();
                }
                // This runs at the end of every onComplete, whichever branch was taken, so the
                // form comes back after each reply.
                showProgress(false);
            }

            @Override
            public void onError(Throwable error) {
                AlertDialog dialog = new AlertDialog.Builder(CourseListActivity.this).create();
                dialog.setCancelable(false);
                dialog.setTitle("System Error");
                dialog.setMessage(error.toString());
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onCancelled() {
                showProgress(false);
            }
        });


        findBtn = findViewById(R.id.find_button);
        findBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each search sends the search box's current text together with userinfo. The
                // result comes back through the listener set above.
                soap.AppCourseCOPO_Active(userinfo, msearchtext.getText().toString());
            }
        });

        // The initial load sends whatever text the search box holds at creation, through the same
        // listener a search uses.
        soap.AppCourseCOPO_Active(userinfo, msearchtext.getText().toString());
        registerForContextMenu(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The item is one of the maps built in onComplete. For label1 "Maths" and label2
                // "Sem 1", the description is "Maths, Sem 1".
                Map row = (Map) list.getItemAtPosition(position);
                String str = row.get("label1") + ", " + row.get("label2");
                String xCOURSECOPOID = (String) row.get("label3");
                // The current form is set to "MAIN" before userinfo is put into the intent, so
                // DayActivity receives the updated value.
                userinfo.setCurrentForm("MAIN");
                Intent intent = new Intent(v.getContext(), DayActivity.class);
                intent.putExtra("userinfo", userinfo);
                intent.putExtra("COURSEDESC", str);
                intent.putExtra("COURSECOPOID", xCOURSECOPOID);
                startActivity(intent);
            }
        });


    }


    /**
     * Shows the progress UI and hides the main form.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade length comes from the system's short animation time, so both views animate
            // over the same duration.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The view is made visible before its alpha animates, so a fade-in can be seen. The
            // end listener sets its final visibility, GONE when hiding.
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // This mirrors the status view with the alpha reversed, so one view fades in while the
            // other fades out.
            mFormView.setVisibility(View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            // Any exception from cancelTask is swallowed so that finish() always runs.
            soap.cancelTask();
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the action bar shows no items; the up arrow is
        // handled in onOptionsItemSelected.
        return true;
    }


}
