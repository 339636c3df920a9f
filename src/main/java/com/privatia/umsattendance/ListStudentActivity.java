/*
 * Shows the students recorded for one attendance day of a course, and opens one student's
 * attendance record when a row is tapped. onCreate reads the course and day identifiers from the
 * launching intent, wires a WSMSoap listener, and then asks for the check list. onComplete turns
 * the marked-up response into row maps for a SimpleAdapter. Tapping a row starts
 * StudentAttActivity with that row's COURSECOPO_ATTID, the shared userinfo and the course fields.
 * The refresh item repeats the same request, back and home cancel any running task before
 * finishing, and showProgress swaps the progress view and the form while a request runs.
 */
package com.privatia.umsattendance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListStudentActivity extends AppCompatActivity {

    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    /**
     * The course and day fields keep these empty defaults when the intent has no extras; if extras
     * exist but a key is missing, getStringExtra gives null instead.
     */
    private String xCOURSECOPOID = "";
    private String COURSEDESC = "";
    String COURSECOPO_ATT_DAYDESC = "";
    private String COURSECOPO_ATT_DAYID = "";

    private View mStatusView;
    private View mFormView;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_student);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent i = getIntent();
        if (extras != null) {
            userinfo = (UserInfo) i.getSerializableExtra("userinfo");
            COURSEDESC = i.getStringExtra("COURSEDESC");
            COURSECOPO_ATT_DAYDESC = i.getStringExtra("COURSECOPO_ATT_DAYDESC");
            xCOURSECOPOID = i.getStringExtra("COURSECOPOID");

            COURSECOPO_ATT_DAYID = i.getStringExtra("COURSECOPO_ATT_DAYID");
        }
        TextView tv_description = findViewById(R.id.tv_description);
        // A null field is printed as the text "null" by string concatenation, e.g. "Maths, null"
        // when the day description extra is absent.
        tv_description.setText(COURSEDESC + ", " + COURSECOPO_ATT_DAYDESC);

        mFormView = findViewById(R.id.Main_form);
        mStatusView = findViewById(R.id.progress_status);
        // The progress view starts hidden; onInit shows it once the request begins.
        mStatusView.setVisibility(View.GONE);
        list = findViewById(R.id.list);

        //region Initialize listener
        wsmSoap = new WSMSoap();
        // The listener has to be set before the first request further down so that its callbacks
        // arrive here.
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(final String response) {

                final AlertDialog dlg = new AlertDialog.Builder(ListStudentActivity.this).create();
                dlg.setCancelable(false);
                dlg.setButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String strError = "";
                // An empty response means the call failed; the error text comes from
                // wsmSoap.errormsg and is shown at the end of the method.
                if (response.length()==0) {
                    strError = wsmSoap.errormsg;
                }
                else {
                    String FLGSUCCESS = wsmSoap.GetValue("#+F1#", "#-F1#", response);
                    // Any F1 value containing SUCCESS counts as success. Otherwise the F1 text
                    // itself goes straight into the dialog, and strError stays empty so the dialog
                    // is not shown a second time.
                    if (FLGSUCCESS.indexOf("SUCCESS") >= 0) {
                        String m = wsmSoap.GetValue("[+ROW]", "[-ROW]", response);

                        // A row count that is missing or not a number leaves v at 0, so the list
                        // is replaced by an empty adapter.
                        int v = 0;
                        try {
                            v = Integer.parseInt(m);
                        } catch (NumberFormatException ex) {
                        }

                        List<Map<String,String>> aList = new ArrayList<Map<String, String>>();

                        // Fields are numbered from 1: with v = 3 the loop reads [+F1:SEQ] through
                        // [+F3:SEQ], plus the matching keys for each other field.
                        for (int i = 1; i <= v; i++) {
                            Map<String, String> hm;
                            hm = new HashMap<String, String>(2);

                            m = wsmSoap.GetValue("[+F" + i + ":SEQ]", "[-F" + i + ":SEQ]", response);
                            hm.put("labelA", m);

                            m = wsmSoap.GetValue("[+F" + i + ":COURSECOPO_ATT_CHECKSTATUS]", "[-F" + i + ":COURSECOPO_ATT_CHECKSTATUS]", response);
                            // Any non-empty check status becomes the √ mark, so the column only
                            // tells checked from unchecked; an empty value stays blank.
                            if (m.length()>0) {
                                m = "\u221A";
                            }
                            hm.put("label0", m);

                            m = wsmSoap.GetValue("[+F" + i + ":STUDENTCODE]", "[-F" + i + ":STUDENTCODE]", response);
                            hm.put("label1", m);

                            m = wsmSoap.GetValue("[+F" + i + ":STUDENTDESC]", "[-F" + i + ":STUDENTDESC]", response);
                            hm.put("label2", m);

                            m = wsmSoap.GetValue("[+F" + i + ":PROGRAMCODE]", "[-F" + i + ":PROGRAMCODE]", response);
                            hm.put("label3", m);

                            m = wsmSoap.GetValue("[+F" + i + ":COURSECOPO_ATT_CHECKDATE]", "[-F" + i + ":COURSECOPO_ATT_CHECKDATE]", response);
                            hm.put("label4", m);

                            m = wsmSoap.GetValue("[+F" + i + ":COURSECOPO_ATTID]", "[-F" + i + ":COURSECOPO_ATTID]", response);
                            hm.put("COURSECOPO_ATTID", m);

                            aList.add(hm);
                        }

                        // from has seven keys but to has six views, and SimpleAdapter binds only
                        // as many as to holds. COURSECOPO_ATTID therefore stays in each row map
                        // without being displayed, and the click listener reads it back from
                        // there.
                        String[] from = {"labelA", "label0", "label1", "label2", "label3", "label4", "COURSECOPO_ATTID"};
                        int[] to = {R.id.labelA, R.id.label0, R.id.label1, R.id.label2, R.id.label3, R.id.label4};

                        SimpleAdapter adapter = new SimpleAdapter(ListStudentActivity.this, aList, R.layout.liststudentrow, from, to);
                        list.setAdapter(adapter);
                    }
                    else {
                        dlg.setMessage(FLGSUCCESS);
                        dlg.show();
                    }
                }

                if (strError.length() > 0) {
                    dlg.setCancelable(false);
                    dlg.setTitle("Error");
                    dlg.setMessage(strError);
                    dlg.show();
                }

                // Reached on both the success path and the message paths, putting the form back in
                // view.
                showProgress(false);
            }

            @Override
            public void onError(Throwable ex) {
                // Shows the exception text in a dialog that only the OK button closes.
                AlertDialog dlg = new AlertDialog.Builder(ListStudentActivity.this).create();
                dlg.setCancelable(false);
                dlg.setTitle("System Error");
                dlg.setMessage(ex.toString());
                dlg.setButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }

            @Override
            public void onInit() {
                showProgress(true);
            }

            @Override
            public void onCancelled() {
                showProgress(false);
            }

        });
        //endregion

        wsmSoap.AppCourseCOPO_Att_Check(userinfo,COURSECOPO_ATT_DAYID);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The item is the row map built in onComplete, which is why the cast to
                // Map<String, String> matches what the adapter holds.
                Object o = list.getItemAtPosition(position);
                Map<String, String> fullObject = (Map<String, String>)o;

                String COURSECOPO_ATTID = fullObject.get("COURSECOPO_ATTID");

                // Sets LISTSTUDENT as the current form on the userinfo object just before it is
                // passed as an extra.
                userinfo.setCurrentForm("LISTSTUDENT");

                Context context = v.getContext();
                Intent intent1 = new Intent(context, StudentAttActivity.class);
                intent1.putExtra("userinfo", userinfo);
                intent1.putExtra("COURSEDESC", COURSEDESC);
                intent1.putExtra("COURSECOPO_ATTID", COURSECOPO_ATTID);
                intent1.putExtra("COURSECOPOID", xCOURSECOPOID);
                startActivity(intent1);
            }
        });

    }

    @Override
    public void onBackPressed() {
        try {
            // Errors from cancelTask are ignored so that finish always runs, whether or not a
            // request is active.
            wsmSoap.cancelTask();
        } catch (Exception ex) {}
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_liststudent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_refresh) {
            // Refresh sends the same request again with the stored day id; the listener then
            // rebuilds the whole adapter from the new response.
            wsmSoap.AppCourseCOPO_Att_Check(userinfo,COURSECOPO_ATT_DAYID);
            return true;
        }
        // The Up arrow is handled as back, so it also cancels a running request.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //ShowProgress
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On API 13 and above, both views are first made visible so that their opposite fades can
        // be seen: when showing, the status view goes to alpha 1 and the form to 0. Each view's
        // final visibility is set only when its own animation ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mFormView.setVisibility(View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // Older versions switch visibility at once, without animating.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    //ShowProgress

}
