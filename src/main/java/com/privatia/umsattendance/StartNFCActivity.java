/*
 * Records attendance for one session day of a course from a student's NFC card or a scanned code.
 * The course and day ids arrive as extras in onCreate and go into every AppCourseCOPO_Att_Attend
 * call. A tag read in onNewIntent sends its hex id with an empty code, and a scan result in
 * onActivityResult sends the code with an empty card id. The listener set in onCreate shows the
 * returned text in green on success, or an error dialog otherwise. Once the scan button sets
 * startqrcode, each reply (after any error dialog is dismissed) calls scanqrcode to start the next
 * scan, so codes are read one after another until a scan is cancelled.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class StartNFCActivity extends AppCompatActivity {
    // Constants
    private static final String TAG = "NFC";

    // Variables
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private UserInfo userinfo;
    private WSMSoap wsmSoap;
    private TextView mTextView;
    private TextView mTextView2;
    private TextView tv_success;
    /**
     * Course and session day values from the previous screen. They are used in attendance calls
     * and passed on as extras when the list, code and day screens open.
     */
    private String xCOURSECOPOID = "";
    private String COURSEDESC = "";
    private String COURSECOPO_ATT_DAYID = "";
    private String COURSECOPO_ATT_DAYDESC = "";
    /**
     * Hex id of the last tag read, sent as the card id argument of the attendance call.
     */
    private String cardid = "";
    /**
     * Switch for continuous scanning. The scan button sets it, and cancelling a scan clears it.
     * While it is false, scanqrcode does nothing, so replies to NFC reads start a scan only after
     * the button has been pressed.
     */
    private Boolean startqrcode = false;
    private ProgressBar spinner;
    private AlertDialog alertDialog;

    // Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_nfc);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Find spinner, and hide
        spinner = findViewById(R.id.progressBar2);
        spinner.setVisibility(View.GONE);

        // Data from previous activity
        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();
        // With no extras at all, the fields keep their empty defaults and the description line
        // reads just ";".
        if (extras != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
            COURSEDESC = intent.getStringExtra("COURSEDESC");
            xCOURSECOPOID = intent.getStringExtra("COURSECOPOID");
            COURSECOPO_ATT_DAYID = intent.getStringExtra("COURSECOPO_ATT_DAYID");
            COURSECOPO_ATT_DAYDESC = intent.getStringExtra("COURSECOPO_ATT_DAYDESC");
        }
        TextView tv_description = findViewById(R.id.tv_description);
        tv_description.setText(COURSEDESC + ";" + COURSECOPO_ATT_DAYDESC);
        mTextView = findViewById(R.id.tv);
        mTextView.setText("");
        mTextView2 = findViewById(R.id.tv2);
        tv_success = findViewById(R.id.tv_success);
        tv_success.setVisibility(View.GONE);

        // Initialize class variables
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag reach onNewIntent of this running
        // instance instead of a new one.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Check for device support
        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_SHORT).show();
            mTextView2.setText("This device doesn't support NFC.");
        } else if (!nfcAdapter.isEnabled()) {
            // NFC is disabled
            mTextView2.setText("NFC is disabled. Please on NFC.");
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle("NFC Error");
            alertDialog.setMessage("NFC is disabled. Please on NFC.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // Success
            mTextView2.setText("NFC is ready");
        }
        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turns continuous scanning on before the first scan.
                startqrcode = true;
                scanqrcode();
            }
        });

        findViewById(R.id.qrcode_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The code attendance screen receives the same course and day extras; the current
                // form marker is set on userinfo before it is passed.
                userinfo.setCurrentForm("STARTNFC");

                Intent intent = new Intent(StartNFCActivity.this, qrcodeAttActivity.class);
                intent.putExtra("userinfo", userinfo);
                intent.putExtra("COURSEDESC", COURSEDESC);
                intent.putExtra("COURSECOPO_ATT_DAYDESC", COURSECOPO_ATT_DAYDESC);
                intent.putExtra("COURSECOPO_ATT_DAYID", COURSECOPO_ATT_DAYID);
                intent.putExtra("COURSECOPOID", xCOURSECOPOID);

                startActivity(intent);
            }
        });

        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String result) {
                AlertDialog alertDialog = new AlertDialog.Builder(StartNFCActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    // The error dialog's OK button starts the next scan, so a failed read does not
                    // stop the scan loop while startqrcode is set.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        scanqrcode();
                    }
                });
                String userStatus = "";
                if (result.length() == 0) {
                    userStatus = wsmSoap.errormsg;
                } else {
                    userStatus = wsmSoap.GetValue("#+F1#", "#-F1#", result);
                    String rs = wsmSoap.GetValue("[+F:RS]", "[-F:RS]", result);
                    // The text turns red before the status is checked. It stays red, still showing
                    // the card id or code, unless the status contains SUCCESS; in that case it
                    // shows the RS field in green.
                    mTextView.setTextColor(Color.RED);
                    if (userStatus.indexOf("SUCCESS") >= 0) {
                        tv_success.setVisibility(View.VISIBLE);
                        mTextView.setText(rs);
                        mTextView.setTextColor(Color.parseColor("#09743a"));
                        // On success the next scan starts straight away without a dialog, and the
                        // status is cleared so the error branch below is skipped.
                        scanqrcode();
                        userStatus = "";
                    }
                }
                if (userStatus.length() > 0) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(userStatus);
                    alertDialog.show();
                }
                // Runs after every completed reply, whichever branch was taken.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                // Handle the error:
                AlertDialog alertDialog = new AlertDialog.Builder(StartNFCActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                String strmsg = e.toString();
                alertDialog.setMessage(strmsg);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A system error also resumes the scan loop once dismissed.
                        scanqrcode();
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onInit() {
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_SHORT).show();
                spinner.setVisibility(View.VISIBLE);
                // Hides the previous success mark so it refers only to the call now running.
                tv_success.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled() {
                spinner.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onResume() {
        // Dispatch is enabled whenever an adapter exists, even when it is disabled. Without an
        // adapter, tags are not taken and only code scanning works.
        if (nfcAdapter != null) {
            IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter[] writeTagFilters = new IntentFilter[]{tagDetected};
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Tags go back to the system while another screen is in front; onResume takes them again.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, so
        // those pass straight to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanningResult = scanResult.getContents();
            if (scanningResult != null) {
                mTextView.setText(scanningResult);
                tv_success.setVisibility(View.GONE);
                // The scanned text goes in as the last argument with an empty card id, the reverse
                // of an NFC read in onNewIntent.
                wsmSoap.AppCourseCOPO_Att_Attend(userinfo, xCOURSECOPOID, COURSECOPO_ATT_DAYID, "", mTextView.getText().toString());
            } else {
                // Cancelling the scanner ends the scan loop. The notice closes itself when the
                // two-second timer finishes.
                startqrcode = false;
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("00:10");
                alertDialog.setMessage("Scanner cancelled");
                alertDialog.show();

                new CountDownTimer(2000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        alertDialog.setTitle("00:" + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        alertDialog.dismiss();
                    }
                }.start();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any new intent first hides the previous success mark, even when the adapter is null.
        tv_success.setVisibility(View.GONE);
        if (nfcAdapter != null) {
            mTextView.setText("");
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
                Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The tag id becomes cardid and is sent with an empty code. The reply then starts
                // a scan only if startqrcode is set.
                cardid = bytesToHexString(myTag.getId());
                mTextView.setText(cardid);
                wsmSoap.AppCourseCOPO_Att_Attend(userinfo, xCOURSECOPOID, COURSECOPO_ATT_DAYID, cardid, "");
            }
        }
    }

    /**
     * Builds "0x" followed by two lowercase hex digits per byte; for example, {0x04, (byte) 0xA1}
     * gives "0x04a1". The mask after the unsigned shift keeps each negative byte to one digit.
     * Null or empty input returns null.
     */
    private String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }

        return stringBuilder.toString();
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation. Yes stops tag dispatch, cancels any running call while
        // ignoring any exception cancelTask throws, then opens the day screen with the course
        // description and id but not the day values.
        new AlertDialog.Builder(this)
                .setMessage("Stop NFC?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (nfcAdapter != null) {
                            nfcAdapter.disableForegroundDispatch(StartNFCActivity.this);
                        }
                        try {
                            wsmSoap.cancelTask();
                        } catch (Exception e) {
                        }
                        finish();
                        // finish only marks the screen to close, so the lines after it still run
                        // and open the day screen.
                        userinfo.setCurrentForm("STARTNFC");
                        Intent intent = new Intent(StartNFCActivity.this, DayActivity.class);
                        intent.putExtra("userinfo", userinfo);
                        intent.putExtra("COURSEDESC", COURSEDESC);
                        intent.putExtra("COURSECOPOID", xCOURSECOPOID);
                        startActivity(intent);

                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_startnfc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each pair of ids opens the same screen, so the two menu entries behave alike.
        if (id == R.id.action_liststudent || id == R.id.action_liststudent2) {
            userinfo.setCurrentForm("STARTNFC");
            Intent intent = new Intent(StartNFCActivity.this, ListStudentActivity.class);
            intent.putExtra("userinfo", userinfo);
            intent.putExtra("COURSEDESC", COURSEDESC);
            intent.putExtra("COURSECOPO_ATT_DAYDESC", COURSECOPO_ATT_DAYDESC);
            intent.putExtra("COURSECOPO_ATT_DAYID", COURSECOPO_ATT_DAYID);
            intent.putExtra("COURSECOPOID", xCOURSECOPOID);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_link || id == R.id.action_link2) {
            userinfo.setCurrentForm("STARTNFC");
            // passdata is cleared before the card setup screen opens, and that screen receives
            // only userinfo.
            userinfo.setPassdata("");
            Intent intent = new Intent(StartNFCActivity.this, SetupNFCcardActivity.class);
            intent.putExtra("userinfo", userinfo);
            startActivity(intent);
            return true;
        }
        // Up leaves the same way as a confirmed back press, but without asking.
        if (id == android.R.id.home) {
            if (nfcAdapter != null) {
                nfcAdapter.disableForegroundDispatch(this);
            }
            try {
                wsmSoap.cancelTask();
            } catch (Exception e) {
            }
            finish();
            userinfo.setCurrentForm("STARTNFC");
            Intent intent = new Intent(StartNFCActivity.this, DayActivity.class);
            intent.putExtra("userinfo", userinfo);
            intent.putExtra("COURSEDESC", COURSEDESC);
            intent.putExtra("COURSECOPOID", xCOURSECOPOID);
            startActivity(intent);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a ZXing scan only while startqrcode is set. The result comes back to
     * onActivityResult, whose attendance call leads here again through the listener, which keeps
     * the loop going.
     */
    public void scanqrcode() {
        if (!startqrcode)
            return;
        new IntentIntegrator(this).initiateScan();
    }
}
