/*
 * Records attendance from a scanned QR code: the ZXing IntentIntegrator decodes it, and
 * AppUser_ScanQRCode_Att sends the text along with the current user. onCreate sets up the views
 * and a WSMSoap listener, then launches a scan immediately; onActivityResult forwards decoded
 * text, and onComplete reads the F1 status, remarks and URL fields from the reply. A SUCCESS with
 * a URL opens ExternalWebActivity and closes this screen, a SUCCESS without one shows the remarks
 * and the success label, and anything else opens an error dialog. Every reply or error is then
 * passed to signout, which finishes the activity when WSMSoap.signout says so.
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

public class ScanQRCActivity extends AppCompatActivity {

    private WSMSoap wsmSoap;

    private  ProgressBar spinner;

    private TextView mTextView, mTextView2;
    private TextView tv_success;

    private UserInfo userinfo;

    /**
     * Finishes only if WSMSoap.signout returns true for this message; an empty message is passed
     * after a success.
     */
    private void signout(String errormsg) {

        if (wsmSoap.signout(errormsg, ScanQRCActivity.this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which look up views in this layout.
        setContentView(R.layout.activity_scan_qrc);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        spinner = findViewById(R.id.progressBar2);
        // Stays hidden until onInit signals that a request is in flight.
        spinner.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();

        Intent data = getIntent();
        if (extras != null) {
            // When extras exist, the passed UserInfo replaces the empty default built just above.
            userinfo =  (UserInfo) data.getSerializableExtra("userinfo");
        } // if

        mTextView = findViewById(R.id.tv);
        mTextView.setText("");

        mTextView2 = findViewById(R.id.tv2);

        tv_success = findViewById(R.id.tv_success);
        tv_success.setVisibility(View.GONE);

        final View button = findViewById(R.id.scan_button);
        // The button starts another scan, so several codes can be sent without leaving the screen.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanqrcode();
            }
        });

        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                // Resets the success label at the start of each call so only the current outcome
                // shows.
                tv_success.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_LONG).show();
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                // Cancellation only hides the spinner; no message is shown.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(String result) {

                AlertDialog closedialog;
                closedialog = new AlertDialog.Builder(ScanQRCActivity.this).create();
                closedialog.setCancelable(false);
                closedialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String errormsg;

                // A zero-length result means the call returned nothing, so the message is the
                // error WSMSoap kept.
                if (result.length() == 0) {
                    errormsg = wsmSoap.errormsg;
                } else {
                    // parse response fields
                    errormsg = wsmSoap.GetValue("#+F1#", "#-F1#", result);

                    String remarks = wsmSoap.GetValue("[+F:REMARKS]", "[-F:REMARKS]", result);
                    String url = wsmSoap.GetValue("[+F:URL]", "[-F:URL]", result);

                    // The text starts red for every reply and turns to the success colour only on
                    // a success without a URL.
                    mTextView.setTextColor(Color.RED);
                    if (errormsg.indexOf("SUCCESS") >= 0) {
                        // On success, a returned URL takes priority over showing the remarks here.
                        if (url.length() > 0) {
                            mTextView.setText("Redirecting to page...");
                            Toast.makeText(getApplicationContext(), "Redirecting to page ...", Toast.LENGTH_LONG).show();

                            // The screen name is stored in the user data before it is handed to
                            // ExternalWebActivity through the intent.
                            userinfo.setCurrentForm("SCANQRC");
                            Intent intent = new Intent (ScanQRCActivity.this, ExternalWebActivity.class);
                            intent.putExtra("userinfo", userinfo);
                            intent.putExtra("module", "url");
                            intent.putExtra("url", url);
                            startActivity(intent);

                            // Cancels any pending call and finishes right after starting the web
                            // page, so backing out of it does not reopen this screen.
                            onBackPressed();

                        } else {

                            tv_success.setVisibility(View.VISIBLE);

                            mTextView.setText(remarks);
                            mTextView.setTextColor(Color.parseColor("#09743a"));
                        } //end if

                        // An emptied message means success: the dialog below is skipped and
                        // signout gets an empty string.
                        errormsg = "";
                    } // if
                } // if

                // Reached with reply text lacking SUCCESS, or with WSMSoap's stored error when the
                // reply was empty.
                if (errormsg.length() > 0) {

                    closedialog.setCancelable(false);
                    closedialog.setTitle("Error");
                    closedialog.setMessage(errormsg);
                    closedialog.show();
                } // if

                signout(errormsg);

                // Hidden only at the end, after parsing, dialogs and signout have run.
                spinner.setVisibility(View.GONE);

            }

            @Override
            public void onError(Throwable error) {
                AlertDialog closedialog;
                closedialog = new AlertDialog.Builder(ScanQRCActivity.this).create();
                closedialog.setCancelable(false);
                closedialog.setTitle("System Error");
                closedialog.setMessage(error.toString());
                closedialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                closedialog.show();

                // A failed call also reaches signout, with the throwable's text as the message.
                signout(error.toString());
            }
        });

        // Starts scanning at once when the screen opens rather than waiting for the button.
        scanqrcode();

    }

    /*********************Result From Scan****************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Yields null for activity results that are not from the integrator's scan; null contents
        // mean the user cancelled, and then nothing is sent.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanContent = scanResult.getContents();
            if (scanContent != null) {
                mTextView.setText(scanContent);

                // The decoded text is shown first, then sent; the listener reports the call's
                // progress and result.
                wsmSoap.AppUser_ScanQRCode_Att(userinfo, scanContent);
            }
        }
        // The result always goes on to the superclass, scan or not.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*********************Scan starts****************************************/
    public void scanqrcode(){
        // Hides any earlier success label so a stale result is not visible during the new scan.
        tv_success.setVisibility(View.GONE);
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    public void onBackPressed() {
        try {
            // There may be no task to cancel; any exception is ignored so finishing still happens.
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no inflated items, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same path as the back button.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
