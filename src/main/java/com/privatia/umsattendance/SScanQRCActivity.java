/*
 * Scans a QR code through the ZXing IntentIntegrator and sends the decoded text to the attendance
 * call SAppUser_ScanQRCode_Att, then shows the outcome. onCreate wires the views and a WSMSoap
 * listener and starts a scan right away; onActivityResult passes the decoded text to the service,
 * and the listener's onComplete either opens ExternalWebActivity with a returned URL, shows the
 * remarks with the success label, or shows an error dialog. After each reply or error, signout
 * receives the message so WSMSoap can decide whether the session ends and this screen closes. The
 * spinner and success label are hidden at each scan start and shown per outcome.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SScanQRCActivity extends AppCompatActivity {

    private WSMSoap wsmSoap;

    private  ProgressBar spinner;

    private TextView mTextView, mTextView2;
    private TextView tv_success;

    private UserInfo userinfo;

    /**
     * Closes this screen only when WSMSoap.signout returns true for the given message; it is
     * called after every reply, including with an empty message after a success.
     */
    private void signout(String errormsg) {

        if (wsmSoap.signout(errormsg, SScanQRCActivity.this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(R.layout.activity_sscan_qrc);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        spinner = findViewById(R.id.progressBar2);
        // Hidden until onInit reports that a call has started.
        spinner.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();

        Intent data = getIntent();
        if (extras != null) {
            // Replaces the empty fallback UserInfo with the one the caller passed under the
            // userinfo key.
            userinfo =  (UserInfo) data.getSerializableExtra("userinfo");
        } // if

        mTextView = findViewById(R.id.tv);
        mTextView.setText("");

        mTextView2 = findViewById(R.id.tv2);

        tv_success = findViewById(R.id.tv_success);
        tv_success.setVisibility(View.GONE);

        final View button = findViewById(R.id.scan_button);
        // Lets the user scan again after a result or cancel without reopening the screen.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanqrcode();
            }
        });

        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                // Clears any earlier success label before the new call's outcome is known.
                tv_success.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_LONG).show();
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                // A cancelled call produces no dialog; only the spinner is hidden.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(String result) {

                AlertDialog closedialog;
                closedialog = new AlertDialog.Builder(SScanQRCActivity.this).create();
                closedialog.setCancelable(false);
                closedialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String errormsg;

                // An empty result means no reply came back, so the message is the error text
                // WSMSoap stored.
                if (result.length() == 0) {
                    errormsg = wsmSoap.errormsg;
                } else {
                    // parse response fields
                    errormsg = wsmSoap.GetValue("#+F1#", "#-F1#", result);

                    String remarks = wsmSoap.GetValue("[+F:REMARKS]", "[-F:REMARKS]", result);
                    String url = wsmSoap.GetValue("[+F:URL]", "[-F:URL]", result);

                    // Red is the default for the remarks line; only a success without a URL
                    // switches it to the success colour.
                    mTextView.setTextColor(Color.RED);
                    if (errormsg.indexOf("SUCCESS") >= 0) {
                        // A non-empty URL on success means hand off to a web page instead of
                        // showing remarks here.
                        if (url.length() > 0) {
                            mTextView.setText("Redirecting to page...");
                            Toast.makeText(getApplicationContext(), "Redirecting to page ...", Toast.LENGTH_LONG).show();

                            // Tags the user data with this screen's name before it travels to
                            // ExternalWebActivity in the intent.
                            userinfo.setCurrentForm("SSCANQRC");
                            Intent intent = new Intent (SScanQRCActivity.this, ExternalWebActivity.class);
                            intent.putExtra("userinfo", userinfo);
                            intent.putExtra("module", "url");
                            intent.putExtra("url", url);
                            startActivity(intent);

                            // Cancels any pending call and finishes this activity right after
                            // launching the web page, so going back from that page does not return
                            // here.
                            onBackPressed();

                        } else {

                            tv_success.setVisibility(View.VISIBLE);

                            mTextView.setText(remarks);
                            mTextView.setTextColor(Color.parseColor("#09743a"));
                        } //end if

                        // Clearing the message marks success: no dialog is shown and signout
                        // receives an empty string.
                        errormsg = "";
                    } // if
                } // if

                // Reached with any text that did not contain SUCCESS, or with the stored error
                // when the reply was empty.
                if (errormsg.length() > 0) {

                    closedialog.setCancelable(false);
                    closedialog.setTitle("Error");
                    closedialog.setMessage(errormsg);
                    closedialog.show();
                } // if

                signout(errormsg);

                // Hidden last so it stays visible while the reply is parsed and any dialog is
                // built.
                spinner.setVisibility(View.GONE);

            }

            @Override
            public void onError(Throwable error) {
                AlertDialog closedialog;
                closedialog = new AlertDialog.Builder(SScanQRCActivity.this).create();
                closedialog.setCancelable(false);
                closedialog.setTitle("System Error");
                closedialog.setMessage(error.toString());
                closedialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                closedialog.show();

                // Errors also go to signout, using the throwable's text as the message.
                signout(error.toString());
            }
        });

        // Opens the scanner as soon as the screen appears, so the user does not have to press the
        // button first.
        scanqrcode();

    }

    /*********************Result From Scan****************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the integrator's
        // scan; getContents is null when the scan was cancelled, and then nothing is sent.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanContent = scanResult.getContents();
            if (scanContent != null) {
                mTextView.setText(scanContent);

                // The listener's onInit and onComplete run from this call, so the screen updates
                // only after a successful scan.
                wsmSoap.SAppUser_ScanQRCode_Att(userinfo, scanContent);
            }
        }
        // Always passed on to the superclass, whether or not the result was a scan.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*********************Scan starts****************************************/
    public void scanqrcode(){
        // Hides a previous success label so an old result is not shown while the new scan runs.
        tv_success.setVisibility(View.GONE);
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    public void onBackPressed() {
        try {
            // There may be no running task; the exception is ignored so finish still runs.
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the action bar has no items beyond the up
        // arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is treated exactly like the back button: cancel the pending call, then
        // finish.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
