/*
 * Shows a student report page in a full-screen WebView, reached only after a web-service call
 * returns an app pass for the current user. onCreate builds the WebView and a blocking progress
 * dialog, reads the UserInfo passed in the intent, registers a WSMSoap listener and only then
 * starts SApp_GenerateAppPass. The listener's onComplete parses the reply; on a SUCCESS reply
 * whose command field is 207 it loads the page with the user id and pass appended, and any other
 * reply text is shown in an error dialog. Back and the home arrow both cancel the pending call and
 * tear down the WebView before finishing.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SPerformanceActivity extends AppCompatActivity {
    private WebView mWebView;
    /**
     * This screen's client; the listener reads it when a reply arrives.
     */
    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    private String xAPPPASS = "";
    /**
     * Shown in onCreate before anything loads and dismissed in onPageFinished, so it stays up
     * until the first page finishes; a reply that loads no page dismisses it at once.
     */
    private ProgressDialog progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView further down; Android rejects window
        // features requested after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // enable javascript
        mWebView = new WebView(this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // create a progressbar
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Loading...");
        progressBar.show();

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link in this same WebView and returns true, so navigation
                // stays inside the activity instead of opening another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // stop progressbar
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), "Error:" + description, Toast.LENGTH_SHORT).show();
            }
        });

        setContentView(mWebView);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which routes it to
        // onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // An empty UserInfo is the fallback used when the intent carries no extras at all.
        userinfo = new UserInfo();

        Intent data = getIntent();
        if (extras != null) {
            userinfo = (UserInfo) data.getSerializableExtra("userinfo");
        } // if

        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
                Toast.makeText(getApplicationContext(), "In progress ...", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onComplete(String result) {
                AlertDialog closedialog;
                closedialog = new AlertDialog.Builder(SPerformanceActivity.this).create();
                closedialog.setCancelable(false);
                closedialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String errormsg;
                // An empty result means the call produced no reply, so the message comes from the
                // error text WSMSoap kept.
                if (result.length() == 0) {
                    errormsg = wsmSoap.errormsg;
                } else {
                    errormsg = wsmSoap.GetValue("#+F1#", "#-F1#", result);

                    String cmdid = wsmSoap.GetValue("[+F:CMD]", "[-F:CMD]", result);

                    // indexOf accepts SUCCESS anywhere in the F1 field; clearing errormsg
                    // afterwards suppresses the dialog, so a success with a command other than 207
                    // loads nothing and shows nothing but closes the loading dialog.
                    if (errormsg.indexOf("SUCCESS") >= 0) {
                        if (cmdid.equalsIgnoreCase("207")) {
                            xAPPPASS = wsmSoap.GetValue("[+F:APPPASS]", "[-F:APPPASS]", result).toString();
                            // The user id goes in as the xid query parameter and the pass from the
                            // reply as apppass.
                            String url = "https://portal.example/obe/studentPOslip_app.aspx?xid=" + userinfo.getUserID();
                            String newurl = url + "&apppass=" + xAPPPASS;
                            mWebView.loadUrl(newurl);
                        }//207
                        else {
                            progressBar.dismiss();
                        }

                        errormsg = "";
                    }//SUCCESS
                }

                if (errormsg.length() > 0) {
                    closedialog.setCancelable(false);
                    closedialog.setTitle("Error");
                    closedialog.setMessage(errormsg);
                    closedialog.show();
                    progressBar.dismiss();
                }//errormsg.length
            }

            @Override
            public void onError(Throwable error) {
                // Runs when the call throws; the throwable's toString is shown in a non-cancelable
                // dialog that only its OK button closes.
                AlertDialog closedialog;
                closedialog = new AlertDialog.Builder(SPerformanceActivity.this).create();
                closedialog.setCancelable(false);
                closedialog.setTitle("System Error");
                closedialog.setMessage(error.toString());
                closedialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                closedialog.show();
            }
        });

        // Started after setListener so that onInit, onComplete and onError reach the listener
        // above.
        wsmSoap.SApp_GenerateAppPass(userinfo);
    }


  public void onBackPressed() {
        try {
            // Wrapped in try because there may be no running task; any exception is ignored so
            // that finishing still happens.
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }

        try {
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();

            // The WebView is cleared and stripped of child views before destroy; it must not be
            // used after this, and finish follows.
            mWebView.removeAllViews();
            mWebView.destroy();
        } catch(Exception e){
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items appear while the action bar
        // stays.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
