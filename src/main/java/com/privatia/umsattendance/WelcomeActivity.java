/*
 * Shows a two-second splash with a progress bar, then either signs in again with a login saved in
 * MySetting or opens LoginActivity. onCreate takes an optional UserInfo from the intent, starts
 * the timer, creates the WSMSoap client and its listener, and then calls loadData to fill
 * usercode, Password and SourceLogin from the settings rows. When the timer ends, a saved password
 * whose source is not HR starts AppLogin. The listener reads the reply, stores the user type and
 * opens MainActivity or SMainActivity by that type; otherwise it shows an error dialog whose OK
 * button leads to the login screen.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Splash screen that signs in again with the saved login, or opens the login screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Passed on as the "userinfo" extra to whichever screen opens next.
     */
    private UserInfo userinfo;
    /**
     * The three login fields stay empty until loadData runs; an empty Password makes onFinish open
     * the login screen.
     */
    private String usercode = "";
    private String Password = "";
    private String SourceLogin = "";
    private Boolean savelogin = false;
   private String phoneid = "";

    /**
     * Cancelled in onDestroy and onBackPressed so that onFinish cannot sign in or open a screen
     * after this one is gone.
     */
    CountDownTimer yourCountDownTimer;
    private TextView tv_version;
    private ProgressBar pgsBar;
   private TextView tv_remarks;
    private WSMSoap wsmSoap;
    private MySetting db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        getSupportActionBar().hide();

        setTitle("Welcome to " + getTitle() + " (1.90)");

        tv_remarks = findViewById(R.id.tv_remarks);
        tv_version = findViewById(R.id.tv_version);
        // getTitle now returns the text composed just above, so the version label shows the full
        // "Welcome to ... (1.90)" title.
        tv_version.setText(getTitle());

        pgsBar = findViewById(R.id.pBar);


        db = new MySetting(WelcomeActivity.this);


        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        // If the extra is missing or is not a UserInfo, a fresh UserInfo is used so later setters
        // have an object to work on.
        if (extras != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
            if (userinfo == null) {
                userinfo = new UserInfo();

            }

        }


        // With a 2000 ms run and a 1000 ms interval there are about two ticks, which matches the
        // progress maximum of 2 set below.
        yourCountDownTimer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {

                tv_remarks.setText("Loading ...");


                pgsBar.setProgress(pgsBar.getProgress() + 1);

            }

            public void onFinish() {
                pgsBar.setVisibility(View.GONE);

                // a saved non-HR login signs in automatically, otherwise go to the login screen
                if (Password.length() > 0 && !SourceLogin.equalsIgnoreCase("HR")) {
                    // Reached only after onCreate has finished, so wsmSoap has been created and
                    // loadData has filled usercode, Password and SourceLogin by this point.
                    wsmSoap.AppLogin(usercode, Password, SourceLogin );
                } else {
                    WelcomeActivity.this.finish();
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    intent.putExtra("userinfo", userinfo);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);


                }

            }
        };

        // With a maximum of 2 and one step per tick, the bar is roughly full when onFinish hides
        // it.
        pgsBar.setMax(2);
        pgsBar.setProgress(0);
        pgsBar.setVisibility(View.VISIBLE);
        yourCountDownTimer.start();


        wsmSoap = new WSMSoap();


        // The listener is set here, before the timer can finish, because onFinish is the only
        // place that calls AppLogin.
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                Toast.makeText(getApplicationContext(),"Signing in ...", Toast.LENGTH_SHORT).show();
            }
            // Decides the next screen from the reply text. Success opens the main screen for the
            // user type, and any status text that remains is shown in a dialog.
            public void onComplete(String data) {

                String errormsg = "";
                AlertDialog alertDialog = new AlertDialog.Builder(WelcomeActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The alert is shown only for a failed sign-in, which falls back to the
                        // login screen once it has been read.
                        WelcomeActivity.this.finish();
                        Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                        intent.putExtra("userinfo", userinfo);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                // Empty data means the call failed before any reply arrived. The message then
                // comes from wsmSoap.errormsg.
                if (data.length() == 0)
                {
                    errormsg = wsmSoap.errormsg;

                }
                else
                {
                    // GetValue pulls each field from data using a pair of markers. The F1 field is
                    // treated as the status text and also serves as the error message.
                    errormsg = wsmSoap.GetValue("#+F1#","#-F1#", data);
                    String SID = wsmSoap.GetValue("#+F2#","#-F2#",data);
                    String NAME = wsmSoap.GetValue("#+F3#","#-F3#",data);
                    String LEVEL = wsmSoap.GetValue("#+ULP#","#-ULP#",data);
                    String USERTYPE = wsmSoap.GetValue("#+UT#","#-UT#",data);
                    String PHONEID = wsmSoap.GetValue("#+PID#","#-PID#",data);
                    String FLAG = wsmSoap.GetValue("#+FLK#","#-FLK#",data);
                    String APPVMSG = wsmSoap.GetValue("#+APPVMSG#","#-APPVMSG#",data);


                    // Any status that contains SUCCESS counts as success. Other status text stays
                    // in errormsg and is shown below.
                    if (errormsg.indexOf("SUCCESS") >= 0) {

                        // The USERTYPE row is deleted before it is written again, so the new type
                        // replaces the stored one.
                        db.open();
                        db.deleteEntry("USERTYPE");
                        db.createEntry("USERTYPE", USERTYPE);
                        db.close();

                        userinfo.setAPPVMSG(APPVMSG);
                        userinfo.setUserCodePwdLoginSuccess(NAME,usercode,Password,SID,SourceLogin,LEVEL,USERTYPE,PHONEID,FLAG);
                        userinfo.setCurrentForm("WELCOME");


                        // Finishing first takes the splash off the back stack, so Back from the
                        // main screen does not return here.
                        WelcomeActivity.this.finish();

                        // Type "L" opens MainActivity and "S" opens SMainActivity. Any other type
                        // starts neither screen, while this screen still finishes.
                        if (userinfo.getUserType().equalsIgnoreCase("L")) {
                            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            intent.putExtra("userinfo", userinfo);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        if (userinfo.getUserType().equalsIgnoreCase("S")) {
                            Intent intent = new Intent(WelcomeActivity.this, SMainActivity.class);
                            intent.putExtra("userinfo", userinfo);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        // Cleared so that the success status text does not reach the error dialog
                        // below.
                        errormsg = "";


                    }
                }
                // Also shows the wsmSoap.errormsg text when the reply was empty.
                if (errormsg.length() > 0) {


                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errormsg);
                    alertDialog.show();
                }

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(Throwable throwable) {

                // This dialog only closes itself. The splash stays open with no sign-in and no
                // move to another screen.
                AlertDialog alertDialog = new AlertDialog.Builder(WelcomeActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                alertDialog.setMessage(throwable.toString());
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });


        loadData();

    }

    /**
     * Stopping the timer here keeps onFinish from calling AppLogin or starting LoginActivity after
     * this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        yourCountDownTimer.cancel();

    }


    /**
     * Walks every settings row and matches settingcode against known keys, ignoring case. When a
     * code repeats, the last row wins.
     */
    public void loadData() {

            db.open();
            Cursor cursor = db.getData_Cursor();
            int settingcodeColumn = cursor.getColumnIndex("settingcode");
            int settingvalueColumn = cursor.getColumnIndex("value");

            // On an empty cursor isAfterLast is true at once, so the loop does not run and the
            // login fields keep their empty defaults.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                String settingcode = cursor.getString(settingcodeColumn);

                if (settingcode.equalsIgnoreCase("USERCODE"))
                    usercode = cursor.getString(settingvalueColumn);

                if (settingcode.equalsIgnoreCase("USERPWD"))
                    Password = cursor.getString(settingvalueColumn);

                if (settingcode.equalsIgnoreCase("SAVELOGIN"))
                    settingcode = cursor.getString(settingvalueColumn);

                if (settingcode.equalsIgnoreCase("SOURCELOGIN"))
                    SourceLogin = cursor.getString(settingvalueColumn);

                if (settingcode.equalsIgnoreCase("USERTYPE"))
                    cursor.getString(settingvalueColumn);


                if (settingcode.equalsIgnoreCase("PHONEID"))
                    phoneid = cursor.getString(settingvalueColumn);


                cursor.moveToNext();
            }

            db.close();

    }

    /**
     * Stops the timer and any running call, ignoring any exception from cancelTask, then closes
     * without opening the login screen.
     */
    public void onBackPressed() {

        yourCountDownTimer.cancel();
        try {
            wsmSoap.cancelTask();
        } catch (Exception ex) {

        }

        WelcomeActivity.this.finish();
    }

    /**
     * Returns true without adding items, so the menu has no entries.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * The home button uses the same exit path as Back.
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
