/*
 * Lets the user choose, for a course and attendance day passed in by intent, between starting an
 * NFC attendance session and viewing the student list. onCreate reads userinfo and four course
 * strings, shows the course and day descriptions, and wires two buttons. Each button sends the
 * same extras to StartNFCActivity or ListStudentActivity after marking the current form as
 * WHATNEXT. Back and the action bar's up arrow both finish this screen and reopen DayActivity with
 * the user and course, but not the day fields.
 */
package com.privatia.umsattendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WhatNextActivity extends AppCompatActivity {

    private UserInfo userinfo;
    private TextView mStatusMessageView;
    /**
     * These four keep empty defaults until extras arrive, and are forwarded under the same keys
     * they were read from.
     */
    String xCOURSECOPOID = "";
    String COURSECOPO_ATT_DAYDESC = "";
    String COURSECOPO_ATT_DAYID = "";
    String COURSEDESC = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_next);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The up arrow this shows is handled in onOptionsItemSelected as a Back press.
        actionBar.setDisplayHomeAsUpEnabled(true);


        mStatusMessageView = findViewById(R.id.status_message);


        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        // With no extras, userinfo stays new and the strings stay empty. With extras, any missing
        // key sets that field to null, so callers must supply userinfo.
        if (extras != null) {

                userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
                xCOURSECOPOID = intent.getStringExtra("COURSECOPOID");
                COURSECOPO_ATT_DAYDESC = intent.getStringExtra("COURSECOPO_ATT_DAYDESC");
                COURSECOPO_ATT_DAYID = intent.getStringExtra("COURSECOPO_ATT_DAYID");
                COURSEDESC = intent.getStringExtra("COURSEDESC");


        }


        TextView mScheduleView = findViewById(R.id.tv_description);
        mScheduleView.setText(COURSEDESC);

        TextView mDayView = findViewById(R.id.tv_description2);
        mDayView.setText(COURSECOPO_ATT_DAYDESC);





        Button mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Set before userinfo is added to the intent, so the next screen receives WHATNEXT
                // as the current form.
                userinfo.setCurrentForm("WHATNEXT");
                Intent i = new Intent(view.getContext(), StartNFCActivity.class);
                i.putExtra("userinfo", userinfo);
                i.putExtra("COURSEDESC", COURSEDESC );
                i.putExtra("COURSECOPO_ATT_DAYDESC", COURSECOPO_ATT_DAYDESC );
                i.putExtra("COURSECOPO_ATT_DAYID", COURSECOPO_ATT_DAYID );
                i.putExtra("COURSECOPOID", xCOURSECOPOID);


                startActivity(i);

            }
        });

        // Same extras as the start button; only the target screen differs.
        Button mListButton = findViewById(R.id.list_button);
        mListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                userinfo.setCurrentForm("WHATNEXT");
                Intent i = new Intent(view.getContext(), ListStudentActivity.class);
                i.putExtra("userinfo", userinfo);
                i.putExtra("COURSEDESC", COURSEDESC );
                i.putExtra("COURSECOPO_ATT_DAYDESC", COURSECOPO_ATT_DAYDESC );
                i.putExtra("COURSECOPO_ATT_DAYID", COURSECOPO_ATT_DAYID );
                i.putExtra("COURSECOPOID",  xCOURSECOPOID);

                startActivity(i);

            }
        });



    }

    /**
     * Reopens DayActivity instead of relying on the back stack. It passes only the user, course
     * description and course id, because the day is chosen again there.
     */
    public void onBackPressed() {
        WhatNextActivity.this.finish();
        userinfo.setCurrentForm("WHATNEXT");

        Intent i = new Intent(this, DayActivity.class);
        i.putExtra("userinfo", userinfo);
        i.putExtra("COURSEDESC", COURSEDESC );
        i.putExtra("COURSECOPOID",  xCOURSECOPOID);

        startActivity(i);


    }

    /**
     * The home item uses the same DayActivity path as Back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
