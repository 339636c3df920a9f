/*
 * Shows the user's attendance pass for one course day as a QR code and keeps it fresh. The user
 * and the day id come from the intent. AppGenerate_attendpass is called on start, from the refresh
 * button, when the one-minute countdown ends, and when the user declines to leave. Each successful
 * reply sets the pass text, expiry and remarks, and showqrcode draws a 400 by 400 QR image and
 * restarts the countdown. So a new minute begins after every pass received, while failed replies
 * and errors show a dialog instead.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class qrcodeAttActivity extends AppCompatActivity {
    TextView tv_description,tv_QRcode,tv_passdesc;
    ImageView iv_QRcode,iv_Barcode;
    public final static int QRcodeWidth = 500 ;
    Bitmap bitmap,bitmap2 ;
    /**
     * Opaque ARGB colours for the dark and light modules of the drawn code.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    private Button link_button;
    private ProgressBar spinner;
    /**
     * Pass text from the last successful reply; showqrcode encodes it.
     */
    String xQRcode="";
    String xPhoneid="";
    private String xCOURSECOPOID="";
    private String COURSEDESC="";
    String COURSECOPO_ATT_DAYDESC ="";
    private String COURSECOPO_ATT_DAYID ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_att);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        spinner = findViewById(R.id.progressBar2);
        spinner.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        // Without extras, userinfo stays an empty UserInfo and the day id stays an empty string,
        // which is then sent as it is.
        if (extras != null) {
            userinfo=(UserInfo)intent.getSerializableExtra("userinfo");
            COURSEDESC =intent.getStringExtra("COURSEDESC");
            COURSECOPO_ATT_DAYDESC=intent.getStringExtra("COURSECOPO_ATT_DAYDESC");
            xCOURSECOPOID=intent.getStringExtra("COURSECOPOID");
            COURSECOPO_ATT_DAYID=intent.getStringExtra("COURSECOPO_ATT_DAYID");

        }

        tv_description = findViewById(R.id.tv_description);
        iv_QRcode = findViewById(R.id.iv_QRcode);
        iv_Barcode = findViewById(R.id.iv_Barcode);
        tv_QRcode = findViewById(R.id.tv_QRcode);
        tv_passdesc = findViewById(R.id.tv_passdesc);

        link_button = findViewById(R.id.link_button);

        // Clicking asks for a new pass at once; the countdown restarts only when that reply
        // succeeds.
        link_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wsmSoap.AppGenerate_attendpass(userinfo,COURSECOPO_ATT_DAYID);
            }
        });


        // refresh the attendance pass every minute
        yourCountDownTimer = new CountDownTimer(60* 1000,1000) {
            // Example: with 59400 ms left, finished_seconds is 59 and the label reads "Refresh
            // 0:59". Seconds are not zero-padded, so 5 s reads "Refresh 0:5".
            public void onTick(long millisUntilFinished) {
                long finished_seconds = millisUntilFinished / 1000;
                link_button.setText("Refresh "+finished_seconds / 60 +":"+finished_seconds %60);
            }
            public void onFinish() {
                // The timer does not restart itself; the next minute starts only when showqrcode
                // handles a successful reply.
                wsmSoap.AppGenerate_attendpass(userinfo,COURSECOPO_ATT_DAYID);
            }

        };


        // The listener is set before the request at the end of onCreate, so that first request's
        // callbacks reach it.
        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String result) {

                AlertDialog alertDialog = new AlertDialog.Builder(qrcodeAttActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String errormsg ="";
                // An empty result means the call failed, and WSMSoap's errormsg holds the reason.
                if (result.length()==0)
                {
                    errormsg = wsmSoap.errormsg;
                }
                else {

                    errormsg = wsmSoap.GetValue("#+F1#", "#-F1#", result);
                    wsmSoap.GetValue("[+F:CMD]", "[-F:CMD]", result);
                    // A reply counts as successful when its F1 field contains SUCCESS. Then QRCP
                    // gives the pass text, DAYE the expiry and REMARKS the description.
                    if (errormsg.indexOf("SUCCESS") >= 0){
                        xQRcode =wsmSoap.GetValue("[+F:QRCP]","[-F:QRCP]",result).toString();
                        tv_passdesc.setText("Expire: "+wsmSoap.GetValue("[+F:DAYE]","[-F:DAYE]",result).toString());
                        tv_description.setText(wsmSoap.GetValue("[+F:REMARKS]","[-F:REMARKS]",result).toString());
                        showqrcode();
                        errormsg="";
                    }

                }
                if (errormsg.length()>0) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errormsg);

                    alertDialog.show();
                }
                // The spinner shown in onInit is hidden for both outcomes of a completed call.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable error) {
                AlertDialog alertDialog = new AlertDialog.Builder(qrcodeAttActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                alertDialog.setMessage(error.toString());
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();

            }

            @Override
            public void onInit() {
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_SHORT).show();
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                spinner.setVisibility(View.GONE);
            }
        });

        wsmSoap.AppGenerate_attendpass(userinfo,COURSECOPO_ATT_DAYID);
    }
    @Override
    public void onBackPressed() {

        try {
            // The pending request is cancelled before the confirmation dialog appears. Choosing No
            // asks for a new pass, which restarts the timer.
            wsmSoap.cancelTask();
        } catch(Exception e) {
            //cancelled exception
        }
        // Yes stops the countdown and closes the screen. The countdown is not stopped while this
        // dialog is up.
        new AlertDialog.Builder(this).setMessage("Stop QRcode attendance?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yourCountDownTimer.cancel();
                        try {
                            wsmSoap.cancelTask();
                        } catch(Exception e) {
                            //cancelled exception
                        }
                        qrcodeAttActivity.this.finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        wsmSoap.AppGenerate_attendpass(userinfo,COURSECOPO_ATT_DAYID);
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen goes, its timer stops asking for passes.
        yourCountDownTimer.cancel();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow goes through the same confirmation as Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns null for null contents, or when the writer rejects its arguments with
     * IllegalArgumentException; a WriterException goes up to the caller. The bit matrix becomes a
     * row-major pixel array, so with width 400 the module at x 3, y 2 lands at index 2*400+3 =
     * 803.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth,
                          int desiredHeight) throws WriterException {

        BitMatrix result;
        try {
            if (contents == null) {
                return null;
            }
            // Compute the appropriate encoding hints
            String encoding = guessAppropriateEncoding(contents);
            Map<EncodeHintType, Object> hints = null;
            // Hints stay null for text whose characters are all at most 0xFF, leaving the writer's
            // default. A single character above that, such as U+0100, selects UTF-8.
            if (encoding != null) {
                hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }

            MultiFormatWriter writer = new MultiFormatWriter();

            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * Checks characters in order and stops at the first one above 0xFF. Empty or Latin-1-only text
     * gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Created in onCreate, cancelled in onDestroy and when leaving through Back, and restarted by
     * showqrcode.
     */
    CountDownTimer yourCountDownTimer ;

    /**
     * A null bitmap from encodeAsBitmap clears the image view, and either way the countdown
     * restarts from a full minute. On WriterException the image and the timer stay as they were.
     */
    public void showqrcode() {
        try {
            bitmap = encodeAsBitmap(xQRcode,BarcodeFormat.QR_CODE,400,400);

            iv_QRcode.setImageBitmap(bitmap);
            yourCountDownTimer.cancel();
            yourCountDownTimer.start();
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }



}
