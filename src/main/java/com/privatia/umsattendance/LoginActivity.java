/*
 * Signs a user in against the web service and opens the home screen that matches the returned user
 * type. onCreate binds the form, fills in the user code from any userinfo extra, wires the sign-in
 * button and the WSMSoap listener, and then loadData fills the form from settings saved in
 * MySetting. The button sends AppLogin with a source chosen from the radio buttons, and it stays
 * disabled until the listener completes or is cancelled. On success the listener writes the user
 * code, source, type and, if asked, the password back to MySetting, fills userinfo, and starts
 * MainActivity or SMainActivity.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private EditText musercode;
    private EditText mPassword;
    private CheckBox savelogin;
    private RadioButton rb_smpe;
    private RadioButton rb_hronline;
    private RadioButton rb_ad;

    private Button sign_in_button;
    private TextView mLoginStatusMessageView;

    private WSMSoap wsmSoap;
    private MySetting db;

    private UserInfo userinfo;
    private ProgressBar spinner;

    private String phoneid = "";
    private TextView DatabaseDesc;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login to " + getTitle() + " (1.90)");

        spinner=findViewById(R.id.progressBar2);
        // The spinner stays hidden until onInit reports that a request has started.
        spinner.setVisibility(View.GONE);

        musercode = findViewById(R.id.usercode);
        mPassword = findViewById(R.id.password);
        savelogin = findViewById(R.id.savelogin);

        rb_smpe = findViewById(R.id.rb_smpe);
        rb_hronline = findViewById(R.id.rb_hronline);
        rb_ad = findViewById(R.id.rb_ad);

        db = new MySetting(this);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent i = getIntent();
        if (extras != null) {
                userinfo = (UserInfo) i.getSerializableExtra("userinfo");
                // The userinfo extra may be absent even when other extras exist; a fresh UserInfo
                // keeps the later getUserCode and getCurrentForm calls on a real object.
                if(userinfo == null) {
                        userinfo = new UserInfo();
                }
                musercode.setText(userinfo.getUserCode());
        }

        mLoginStatusMessageView = findViewById(R.id.login_status_message);
        sign_in_button = findViewById(R.id.sign_in_button);
        sign_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The source defaults to AD, and HR and SMPE override it in that order, so if both
                // buttons read as checked, SMPE wins.
                String LOGINFROM = "AD";
                if (rb_hronline.isChecked()) {
                        LOGINFROM = "HR";
                }
                if (rb_smpe.isChecked()) {
                        LOGINFROM = "SMPE";
                }

                // wsmSoap is only assigned further down, but this runs on click, after onCreate
                // has set it. Disabling the button afterwards blocks a second request until
                // onComplete or onCancelled enables it again.
                wsmSoap.AppLogin(musercode.getText().toString(),mPassword.getText().toString(), LOGINFROM);
                sign_in_button.setEnabled(false);
            }
        });
        sign_in_button.setEnabled(true);

        //region Initialize listener
        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(final String response) {

                final AlertDialog dlg = new AlertDialog.Builder(LoginActivity.this).create();
                dlg.setCancelable(false);
                dlg.setButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String strError = "";
                // An empty response is treated as failure, with the message taken from
                // wsmSoap.errormsg.
                if (response.length()==0) {
                        strError = wsmSoap.errormsg;
                }
                else {
                        // Every field is read before success is known; on failure only F1 is used,
                        // as the error text.
                        String FLGSUCCESS = wsmSoap.GetValue("#+F1#", "#-F1#", response);
                        String UserID = wsmSoap.GetValue("#+F2#", "#-F2#", response);
                        String UserDesc = wsmSoap.GetValue("#+F3#", "#-F3#", response);
                        String USERLEVELPRIV = wsmSoap.GetValue("#+ULP#", "#-ULP#", response);
                        String USERTYPE = wsmSoap.GetValue("#+UT#", "#-UT#", response);
                        String PERCODE = wsmSoap.GetValue("#+PID#", "#-PID#", response);
                        String FLTKEY = wsmSoap.GetValue("#+FLK#", "#-FLK#", response);
                        String uAPPVMSG = wsmSoap.GetValue("#+APPVMSG#", "#-APPVMSG#", response);
                        // The source is worked out again from the radio buttons at response time,
                        // so a selection changed while the request ran is the one that gets saved.
                        String uLoginFrom = "AD";
                        if (rb_hronline.isChecked()) {
                                uLoginFrom = "HR";
                        }
                        if (rb_smpe.isChecked()) {
                                uLoginFrom = "SMPE";
                        }

                        if (FLGSUCCESS.indexOf("SUCCESS") >= 0) {
                                // Each key is deleted before it is created, so the new value takes
                                // the place of the old one. The user code is stored trimmed.
                                db.open();
                                db.deleteEntry("USERTYPE");
                                db.createEntry("USERTYPE", USERTYPE);
                                db.deleteEntry("SOURCELOGIN");
                                db.createEntry("SOURCELOGIN", uLoginFrom);
                                db.deleteEntry("USERCODE");
                                db.createEntry("USERCODE", musercode.getText().toString().trim());
                                db.deleteEntry("USERPWD");
                                db.deleteEntry("SAVELOGIN");
                                // With saving off, USERPWD is stored as an empty string and
                                // SAVELOGIN as N; loadData reads these back as a blank password
                                // and an unchecked box.
                                if (savelogin.isChecked()) {
                                        db.createEntry("USERPWD", mPassword.getText().toString().trim());
                                        db.createEntry("SAVELOGIN", "Y");
                                }
                                else {
                                        db.createEntry("USERPWD", "");
                                        db.createEntry("SAVELOGIN", "N");
                                }
                                db.close();

                                userinfo.setAPPVMSG(uAPPVMSG);
                                // The user code is passed trimmed but the password is passed as
                                // typed, while the stored copy above is trimmed.
                                userinfo.setUserCodePwdLoginSuccess(UserDesc, musercode.getText().toString().trim(), mPassword.getText().toString(), UserID, uLoginFrom, USERLEVELPRIV, USERTYPE, PERCODE, FLTKEY);
                                userinfo.setCurrentForm("LOGIN");
                                // finish only schedules closing, so the start below still goes
                                // ahead. A user type other than L or S (case ignored) closes this
                                // screen without starting another.
                                finish();
                                if (userinfo.getUserType().equalsIgnoreCase("L")) {
                                        Intent intent1 = new Intent(LoginActivity.this, MainActivity.class);
                                        intent1.putExtra("userinfo", userinfo);
                                        // CLEAR_TOP removes any activities above an existing
                                        // instance of the target in the task.
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                }
                                if (userinfo.getUserType().equalsIgnoreCase("S")) {
                                        Intent intent1 = new Intent(LoginActivity.this, SMainActivity.class);
                                        intent1.putExtra("userinfo", userinfo);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                }
                        }
                        else {
                                // A non-success F1 value becomes the error text for the dialog
                                // below.
                                strError = FLGSUCCESS;
                        }
                }

                if (strError.length() > 0) {
                        dlg.setCancelable(false);
                        dlg.setTitle("Error");
                        dlg.setMessage(strError);
                        dlg.show();
                }

                // Runs after every completed response, success included, so the form is usable
                // again whenever the screen stays open.
                spinner.setVisibility(View.GONE);
                sign_in_button.setEnabled(true);
            }

            @Override
            public void onError(Throwable ex) {
                // Shows the exception text in a dialog that only the OK button closes.
                AlertDialog dlg = new AlertDialog.Builder(LoginActivity.this).create();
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
                // The toast uses the application context, so it does not depend on this activity's
                // window.
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, "Signing in ...", Toast.LENGTH_LONG);
                toast.show();

                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                // A cancelled request puts the form back to idle, with the spinner hidden and the
                // button enabled.
                spinner.setVisibility(View.GONE);
                sign_in_button.setEnabled(true);
            }

        });
        //endregion


        loadData();
    }

    /**
     * Reads every saved setting through a cursor over MySetting and copies the known ones into the
     * form. The database is opened here and closed before the checks on userinfo. Column positions
     * are looked up by name once, before the loop.
     */
    public void loadData() {
        String settingcode = "";

        db.open();
        Cursor cursor = db.getData_Cursor();
        int settingcodeColumn = cursor.getColumnIndex("settingcode");
        int settingvalueColumn = cursor.getColumnIndex("value");

        // Checked unless a saved SAVELOGIN says otherwise
        savelogin.setChecked(true);
        // The value read in a matching branch replaces the code for the checks that follow
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                settingcode = cursor.getString(settingcodeColumn);
                if (settingcode.equalsIgnoreCase("USERCODE")) {
                        settingcode = cursor.getString(settingvalueColumn);
                        musercode.setText(settingcode);
                }
                if (settingcode.equalsIgnoreCase("USERPWD")) {
                        settingcode = cursor.getString(settingvalueColumn);
                        mPassword.setText(settingcode);
                }
                if (settingcode.equalsIgnoreCase("SAVELOGIN")) {
                        settingcode = cursor.getString(settingvalueColumn);
                        savelogin.setChecked(settingcode.equalsIgnoreCase("Y"));
                }
                if (settingcode.equalsIgnoreCase("SOURCELOGIN")) {
                        settingcode = cursor.getString(settingvalueColumn);
                        // Each source button is set from the saved value: "HR" checks only
                        // rb_hronline, and an unknown value leaves all three unchecked.
                        rb_smpe.setChecked(settingcode.equalsIgnoreCase("SMPE"));
                        rb_hronline.setChecked(settingcode.equalsIgnoreCase("HR"));
                        rb_ad.setChecked(settingcode.equalsIgnoreCase("AD"));
                }
                if (settingcode.equalsIgnoreCase("USERTYPE")) {
                        cursor.getString(settingvalueColumn);
                }
                if (settingcode.equalsIgnoreCase("PHONEID")) {
                        // PHONEID is kept in the phoneid field rather than shown on the form.
                        phoneid = cursor.getString(settingvalueColumn);
                }
        }

        db.close();

        // After a password change, the filled-in password is cleared and saving stays on, so the
        // new password is stored on the next successful login.
        if (userinfo.getCurrentForm().equalsIgnoreCase("CHANGEPASSWORD")) {
                savelogin.setChecked(true);
                mPassword.setText("");
        }
        else if (savelogin.isChecked() && mPassword.getText().length()>0) {
                rb_hronline.isChecked();
                rb_smpe.isChecked();
        }
    }

    @Override
    public void onBackPressed() {
        try {
                // Errors from cancelling are ignored so that finish always runs.
                wsmSoap.cancelTask();
        } catch (Exception ex) {}
        finish();
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int id = item.getItemId();
                // Up is handled as back, so a running sign-in is cancelled too.
                if(id == android.R.id.home) {
                        onBackPressed();
                        return true;
                }
                return super.onOptionsItemSelected(item);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the action bar with no menu items.
        return true;
    }

}
