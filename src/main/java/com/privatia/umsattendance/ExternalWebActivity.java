/*
 * Shows a web page in a WebView that serves as the whole layout and has JavaScript on. With module
 * "url" the given address is loaded at once. Otherwise the activity asks the web service for an
 * app pass; when the reply succeeds with cmd 207, it loads the student event page with the user id
 * and that pass as query values. A loading dialog opened in onCreate closes when a page finishes.
 * Back or up cancels the request, clears the WebView's cache, history and form data, and destroys
 * it before finishing.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a web page in a WebView: module "url" loads the given url; module "EVENT" first asks for
 * an app pass and then loads the student's event attendance page with it.
 */
public class ExternalWebActivity extends AppCompatActivity {
    private WebView mWebView;
    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Loading...");
        progressBar.show();
        // Every link opens in this same WebView instead of going to another app; returning true
        // tells the WebView the load is already handled.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished page finds the dialog showing; later page loads find it
                // already hidden.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are reported only as a short toast with the WebView's description.
                Toast.makeText(getApplicationContext(), "Error:" + description, Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(mWebView);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent data = getIntent();
        userinfo = (UserInfo) data.getSerializableExtra("userinfo");
        if (userinfo == null) {
            userinfo = new UserInfo();
        }
        // In url mode the method returns before wsmSoap is created, so no app pass is requested
        // and wsmSoap stays null.
        if ("url".equalsIgnoreCase(data.getStringExtra("module"))) {
            mWebView.loadUrl(data.getStringExtra("url"));
            return;
        }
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
                String errormsg;
                if (result.length() == 0) {
                    errormsg = wsmSoap.errormsg;
                } else {
                    errormsg = wsmSoap.GetValue("#+F1#", "#-F1#", result);
                    // Only cmd 207 loads the page. A success with another cmd still clears the
                    // message and loads nothing.
                    if (errormsg.indexOf("SUCCESS") >= 0) {
                        if (wsmSoap.GetValue("[+F:CMD]", "[-F:CMD]", result).equalsIgnoreCase("207")) {
                            String apppass = wsmSoap.GetValue("[+F:APPPASS]", "[-F:APPPASS]", result);
                            mWebView.loadUrl("https://portal.example/obe/studentEvent_app.aspx?xid="
                                    + userinfo.getUserID() + "&apppass=" + apppass);
                        }
                        errormsg = "";
                    }
                }
                if (errormsg.length() > 0) {
                    showError("Error", errormsg);
                }
            }

            @Override
            public void onError(Throwable error) {
                showError("System Error", error.toString());
            }
        });
        wsmSoap.SApp_GenerateAppPass(userinfo);
    }

    private void showError(String title, String message) {
        AlertDialog closedialog = new AlertDialog.Builder(ExternalWebActivity.this).create();
        closedialog.setCancelable(false);
        closedialog.setTitle(title);
        closedialog.setMessage(message);
        // setButton with only a label adds a positive button, which here just dismisses the
        // dialog.
        closedialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        closedialog.show();
    }

    @Override
    public void onBackPressed() {
        // The try also covers url mode, where wsmSoap is null and the call throws.
        try {
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }
        try {
            // Clearing and then destroying the WebView drops the page, its history and any entered
            // form data before the screen closes.
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.removeAllViews();
            mWebView.destroy();
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
