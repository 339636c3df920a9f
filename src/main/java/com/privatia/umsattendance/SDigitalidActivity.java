/*
 * Shows the signed-in user's digital pass as a QR code and keeps it fresh. onCreate sets up a
 * WSMSoap listener and asks the server for a pass. A successful reply with command 202 stores the
 * code text and expiry, and showqrcode then draws the image and restarts a one-minute countdown.
 * When the countdown ends it asks again, but only once stopchk has been cleared by a handled reply
 * or a dismissed dialog. Back asks whether to deactivate the pass and leave, or to request a new
 * one.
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

public class SDigitalidActivity extends AppCompatActivity {

    /**
     * This screen's client, with its own listener.
     */
    private WSMSoap wsmSoap;
    ImageView iv_QRcode;
    TextView tv_QRcode;
    TextView tv_matrix;
    TextView tv_digitalidpassdesc;
    Bitmap bitmap;
    public static final int QRcodeWidth = 500;
    private ProgressBar spinner;
    private UserInfo userinfo;
    CountDownTimer yourCountDownTimer;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Text encoded into the QR image. It is filled from a 202 reply and read only by showqrcode.
     */
    String xQRcode = "";
    /** The current pass's expiry, shown with the countdown. */
    String xExpire = "";
    /**
     * This is set true just before a countdown-driven request. It is cleared by a successful reply
     * or by the OK button of any dialog, and onFinish requests again only when it is false.
     */
    private boolean stopchk = true;

  /**
   * Hands the error text to wsmSoap.signout and closes this screen only when that returns true. It
   * is called after every reply and every error, including with an empty message.
   */
  private void signout(String xerrormsg) {
    boolean chk = wsmSoap.signout(xerrormsg,this);
    if ( chk==true ) {
      finish();
    }
  }

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdigitalid);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        spinner = findViewById(R.id.progressBar2);
        spinner.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent loginIntent = getIntent();
        if (bundle != null) {
            userinfo = (UserInfo) loginIntent.getSerializableExtra("userinfo");
        }

        iv_QRcode = findViewById(R.id.iv_QRcode);
        tv_QRcode = findViewById(R.id.tv_QRcode);
        tv_matrix = findViewById(R.id.tv_matrix);
        tv_digitalidpassdesc = findViewById(R.id.tv_digitalidpassdesc);

        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String xresult) {

                final AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(SDigitalidActivity.this).create();
                alertDialog.setCancelable(false);

                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopchk = false;
                    }
                });

                String xerrormsg = "";
                String xcmd = "";
                // An empty reply means the call failed, so the client's own errormsg is used as
                // the message.
                if ( xresult.length()==0 ) {
                    xerrormsg = wsmSoap.errormsg;
                } else {
                    // Fields are cut out of the reply by their start and end markers. The status
                    // field counts as success when it contains SUCCESS anywhere.
                    xcmd = wsmSoap.GetValue("[+F:CMD]","[-F:CMD]",xresult);
                    xerrormsg = wsmSoap.GetValue("#+F1#","#-F1#",xresult);
                    if ( xerrormsg.indexOf("SUCCESS")>=0) {
                        xerrormsg = "";
                        // The expiry label is set before showqrcode, and showqrcode also restarts
                        // the countdown.
                        if(xcmd.equalsIgnoreCase("202")) {
                            xQRcode = wsmSoap.GetValue("[+F:DIGITALIDQRCODE]", "[-F:DIGITALIDQRCODE]", xresult).toString();
                            xExpire = wsmSoap.GetValue("[+F:DIGITALPASSEXPIRE]", "[-F:DIGITALPASSEXPIRE]", xresult).toString();
                            tv_digitalidpassdesc.setText("Expire: "+xExpire);
                            showqrcode();
                        }
                        // A 203 command closes the screen.
                        if(xcmd.equalsIgnoreCase("203")) {
                            finish();
                        }
                        // On failure stopchk stays set until the error dialog's OK is pressed.
                        // Until then, a finishing countdown does nothing.
                        stopchk = false;
                    }
                }

                if ( xerrormsg.length()>0 ) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(xerrormsg);
                    alertDialog.show();
                }
                // signout is reached on success too, with an empty message.
                signout(xerrormsg);

                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {

                // Shows the exception text in a dialog that cannot be cancelled, then passes the
                // same text to signout.
                final AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(SDigitalidActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                alertDialog.setMessage(e.toString());
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopchk = false;
                    }
                });

                alertDialog.show();
                signout(e.toString());
            }

            @Override
            public void onCancelled() {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onInit() {
                // Runs as a request starts; the spinner is hidden again in onComplete or
                // onCancelled.
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_SHORT).show();
                spinner.setVisibility(View.VISIBLE);
            }
        });

        // This is the first request. The countdown below is only built here; it is started by
        // showqrcode once a 202 reply arrives.
        wsmSoap.SApp_GenerateDigitalidpass(userinfo);

        // Requests a fresh pass once a minute while no request is pending
        yourCountDownTimer = new CountDownTimer(60000, 1000) {
            // For example 45,000 ms left gives "Refresh 0:45" after the expiry, and seconds below
            // ten are not zero-padded, so 5,000 ms shows "0:5".
            public void onTick(long millisUntilFinished) {
                long min = millisUntilFinished/1000/60;
                long sec = (millisUntilFinished /1000)%60;
                tv_digitalidpassdesc.setText("Expire: "+xExpire+", Refresh "+min+":"+sec);
            }
            public void onFinish() {
                // If a reply is still pending, nothing is requested and the timer is not
                // restarted. It starts again only through showqrcode.
                if ( stopchk==false ) {
                    stopchk = true;
                    wsmSoap.SApp_GenerateDigitalidpass(userinfo);
                }
            }
        };


    }

    @Override
    public void onBackPressed() {
        try {
            // Cancels any pending request before asking; choosing No asks for a new pass, which
            // restarts the countdown.
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }

        new AlertDialog.Builder(this)
                .setMessage("Stop Digital ID?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        yourCountDownTimer.cancel();
                        // Yes stops the countdown and asks the server to deactivate the pass
                        // before closing the screen.
                        wsmSoap.SApp_DeactivateDigitalidpass(userinfo);
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        wsmSoap.SApp_GenerateDigitalidpass(userinfo);
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_digitalid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh cancels the countdown and requests at once without touching stopchk. A
        // successful 202 reply restarts the countdown through showqrcode.
        if (id == R.id.action_refresh) {
            yourCountDownTimer.cancel();
            wsmSoap.SApp_GenerateDigitalidpass(userinfo);
            return true;
        }
        // The up arrow behaves exactly like back, including the stop prompt.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the name and user-code labels, then encodes xQRcode into a 500 by 500 image.
     * Cancelling before starting resets the countdown to a full minute. If encoding throws
     * WriterException, the image and countdown are left as they were.
     */
    public void showqrcode() {
        tv_QRcode.setText(userinfo.getUserName());
        tv_matrix.setText(userinfo.getUserCode());

        try {
            bitmap = encodeAsBitmap(xQRcode, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth);
            iv_QRcode.setImageBitmap(bitmap);
            yourCountDownTimer.cancel();
            yourCountDownTimer.start();
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null for null text, or when the writer rejects the input with
     * IllegalArgumentException. showqrcode then sets a null bitmap, which clears the image.
     */
    Bitmap encodeAsBitmap(String str, BarcodeFormat format, int widthPix, int heightPix) throws WriterException {
        if (str == null) {
            return null;
        }

        BitMatrix result;

        // set encoding type, if necessary
        String encoding = guessAppropriateEncoding(str);
        // For text that is all Latin-1, hints stays null and the writer uses its default character
        // set.
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            result = writer.encode(str, format, widthPix, heightPix, hints);
        }
        catch(IllegalArgumentException e){
            return null;
        }

        // The bitmap takes the matrix's own size rather than the requested one.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for(int y = 0; y < height; y++){
            // Pixels are stored row by row. With width 500, the cell at x 3, y 2 lands at index
            // 2*500+3 = 1003.
            int offset = y * width;
            for(int x = 0; x < width; x++){
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // UTF-8 is needed only when the text has characters beyond Latin-1
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // For example, é (0xE9) keeps the default, while € (0x20AC) switches to UTF-8 at its
            // first occurrence.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
