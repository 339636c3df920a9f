/*
 * Links a student's NFC card to a matric number through the WSMSoap service. A tag read while this
 * screen is in front arrives in onNewIntent. Its id is shown as a hex string and looked up with
 * App_student_fdbynfcid. The reply goes to the listener built in onCreate, which fills in the
 * matric number and description and decides whether the link button can be used. The matric number
 * can also be typed, or filled from a barcode scan that comes back through onActivityResult.
 * Pressing link sends the shown matric number and card id to AppUser_SetStudentCardNFCID, and the
 * button stays disabled until a later reply enables it.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SetupNFCcardActivity extends AppCompatActivity {
    // Constants
    private static final String TAG = "NFC";

    // Variables
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    /**
     * Session data from the previous screen, passed as the first argument of every WSMSoap call
     * made here.
     */
    private UserInfo userinfo;
    private WSMSoap wsmSoap;
    private EditText mMatricno;
    /**
     * tv_nfccardid holds the hex id of the last tag read, and its text is what the link button
     * sends. Clearing it empties the card id of the next link request.
     */
    private TextView tv_nfccardid, tv_studentdesc;
    private Button link_button;
    private ProgressBar spinner;
    /**
     * Only the scanner-cancelled notice uses this field, so the timer callbacks in
     * onActivityResult can reach and close it.
     */
    private AlertDialog alertDialog;

    // Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_nfccard);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Find spinner, and hide
        spinner = findViewById(R.id.progressBar2);
        spinner.setVisibility(View.GONE);

        // Data from previous activity
        Bundle extras = getIntent().getExtras();
        // Starts from an empty UserInfo so the field is set when no extras came. When extras
        // exist, it is replaced by the "userinfo" extra, which is null if that key is absent.
        userinfo = new UserInfo();
        Intent intent = getIntent();
        if (extras != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
        }

        tv_nfccardid = findViewById(R.id.tv_nfccardid);
        tv_nfccardid.setText("");
        tv_studentdesc = findViewById(R.id.tv_studentdesc);
        tv_studentdesc.setText("---");
        mMatricno = findViewById(R.id.edt_matricno);
        mMatricno.setText("");

        // Initialize class variables
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a dispatched tag reaches
        // onNewIntent of the running instance instead of starting a new one.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Check for device support
        if (nfcAdapter == null) {
            // Device doesn't support NFC
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            // Without an adapter the screen closes at once, and the return skips the remaining
            // setup.
            finish();
            return;
        } else if (!nfcAdapter.isEnabled()) {
            // NFC is disabled

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            // The dialog cannot be cancelled and its only button closes the screen, so the user
            // has to turn NFC on and open this screen again.
            alertDialog.setCancelable(false);
            alertDialog.setTitle("NFC Error");
            alertDialog.setMessage("NFC is disabled. Please on NFC.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        } else {
            // Success
            tv_nfccardid.setText("");
        }

        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the ZXing barcode scanner; its result is delivered to onActivityResult
                // below.
                new IntentIntegrator(SetupNFCcardActivity.this).initiateScan();
            }
        });

        link_button = findViewById(R.id.link_button);

        link_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the matric number and card id shown at the moment of the click. Disabling
                // the button right away stops a second request from being sent until a reply
                // enables it again.
                wsmSoap.AppUser_SetStudentCardNFCID(userinfo, mMatricno.getText().toString(), tv_nfccardid.getText().toString());
                link_button.setEnabled(false);
            }
        });

        // The button is enabled in only two places: a 106 reply with no matric number, or a reply
        // whose status is an error.
        link_button.setEnabled(false);

        // The listener is attached here, before any click or tag event can reach wsmSoap.
        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String result) {
                AlertDialog alertDialog = new AlertDialog.Builder(SetupNFCcardActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String userStatus = "";
                // An empty reply means the call failed, and the reason is read from wsmSoap.errormsg.
                if (result.length() == 0) {
                    userStatus = wsmSoap.errormsg;
                } else {
                    // Reads the status and the command code from the reply by their marker pairs.
                    // Any status containing SUCCESS counts as success and is cleared below, so no
                    // error dialog follows.
                    userStatus = wsmSoap.GetValue("#+F1#", "#-F1#", result);
                    String cmd = wsmSoap.GetValue("[+F:CMD]", "[-F:CMD]", result);
                    if (userStatus.indexOf("SUCCESS") >= 0) {
                        if (cmd.equalsIgnoreCase("105")) {
                            mMatricno.setText(wsmSoap.GetValue("[+F:MATRIC_NO]", "[-F:MATRIC_NO]", result));
                            tv_studentdesc.setText(wsmSoap.GetValue("[+F:STUDENTDESC]", "[-F:STUDENTDESC]", result));
                        }
                        // When a 106 reply names a matric number, the shown card id is cleared and
                        // link is disabled. When it names none, link is enabled; for example, an
                        // empty MATRIC_NO gives length 0 and setEnabled(true).
                        if (cmd.equalsIgnoreCase("106")) {
                            mMatricno.setText(wsmSoap.GetValue("[+F:MATRIC_NO]", "[-F:MATRIC_NO]", result));
                            tv_studentdesc.setText(wsmSoap.GetValue("[+F:STUDENTDESC]", "[-F:STUDENTDESC]", result));
                            if (mMatricno.length() > 0) tv_nfccardid.setText("");
                            link_button.setEnabled(mMatricno.length() == 0);
                        }
                        userStatus = "";
                    }
                }
                // Text remains here only for a failed call or a status without SUCCESS. The dialog
                // shows it, and link is enabled so the user can try again.
                if (userStatus.length() > 0) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(userStatus);
                    alertDialog.show();
                    link_button.setEnabled(true);
                }
                // Runs after every completed reply, whichever branch was taken.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                // Handle the error:
                AlertDialog alertDialog = new AlertDialog.Builder(SetupNFCcardActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                String strmsg = e.toString();
                alertDialog.setMessage(strmsg);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onInit() {
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_LONG).show();
                // The spinner shown here is hidden again by onComplete or onCancelled.
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                spinner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, so
        // those pass straight to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanningResult = scanResult.getContents();
            if (scanningResult != null) {
                mMatricno.setText(scanningResult);
            } else {
                // A null content means the scan was cancelled. The notice closes itself when the
                // two-second timer finishes, and each tick sets the title to the whole seconds
                // left.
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
    protected void onResume() {
        Log.d(TAG, "enableForegroundMode");

        // With an ACTION_TAG_DISCOVERED filter and no tech list, every tag read while this screen
        // is in front goes to nfcPendingIntent, and from there to onNewIntent.
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] writeTagFilters = new IntentFilter[]{tagDetected};
        nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Tags go back to the system while another screen is in front; onResume takes them again.
        nfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The three fields are reset first, so an intent that is not a tag read leaves the screen
        // blank.
        tv_nfccardid.setText("");
        mMatricno.setText("");
        tv_studentdesc.setText("---");
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The hex id becomes the card id text. The lookup is then sent with an empty matric
            // number, and link stays disabled until the reply decides.
            tv_nfccardid.setText(bytesToHexString(myTag.getId()));
            mMatricno.setText("");
            tv_studentdesc.setText("---");
            link_button.setEnabled(false);
            wsmSoap.App_student_fdbynfcid(userinfo, "", tv_nfccardid.getText().toString());
        }
    }

    /**
     * Builds "0x" followed by two lowercase hex digits per byte, high nibble first; for example,
     * {0x04, (byte) 0xA1} gives "0x04a1". The mask after the unsigned shift keeps a negative byte
     * to one digit: 0xA1 widens to 0xFFFFFFA1, >>> 4 gives 0x0FFFFFFA, and & 0x0F gives a. Null or
     * empty input returns null, not "0x".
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
        // Leaving needs confirmation. Yes stops tag dispatch and cancels any running call,
        // ignoring any exception cancelTask throws, before the screen closes.
        new AlertDialog.Builder(this)
                .setMessage("Stop NFC?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        nfcAdapter.disableForegroundDispatch(SetupNFCcardActivity.this);
                        try {
                            wsmSoap.cancelTask();
                        } catch (Exception e) {
                        }
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button leaves the same way as a confirmed back press, but without asking.
        if (id == android.R.id.home) {
            nfcAdapter.disableForegroundDispatch(this);
            try {
                wsmSoap.cancelTask();
            } catch (Exception e) {
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
