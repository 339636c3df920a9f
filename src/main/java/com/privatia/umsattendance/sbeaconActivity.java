/*
 * Finds nearby iBeacons for one class-attendance check and reports them to a web service, then
 * lists the classes or events the reply returns. onCreate binds the shared BeaconManager and
 * starts a ten-second timer. Once the service connects, the range notifier gathers distinct
 * beacons for one UUID into newRangedBeacons. When the timer ends, it stops scanning, builds a
 * tagged string from the beacons and passes it to wsmSoap. The listener set on wsmSoap parses the
 * reply into list rows or an error dialog, then calls signout. All of these callbacks share the
 * beacon list and the beaconIndex counter.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class sbeaconActivity extends AppCompatActivity implements BeaconConsumer {
    public static final String TAG = "BeaconsEverywhere";
    private BeaconManager beaconManager;
    /**
     * Beacons seen in this scan, with no duplicates. The range notifier fills it, the timer's
     * onFinish reads it, and onCreate clears it before binding.
     */
    private ArrayList<Beacon> newRangedBeacons = new ArrayList<Beacon>();
    final BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
    String rangedSummary = "";
    /**
     * Starts at 1 and goes up once for each new beacon the range notifier records. onFinish resets
     * it to 1 so it can number the tags it submits.
     */
    Integer beaconIndex = 1;
    private UserInfo userinfo;
    private ListView list;
    private ProgressDialog progressBar;
    private WSMSoap wsmSoap;
    private TextView tv_remarks;
    private LinearLayout start_form,Main_form;
    private ProgressBar pgsBar;
    /**
     * Sets how long the scan runs. Cancelling it, in onBackPressed or onDestroy, stops onFinish
     * from sending anything.
     */
    CountDownTimer yourCountDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbeacon);
        tv_remarks = findViewById(R.id.tv_remarks);
        start_form = findViewById(R.id.start_form);

        Main_form = findViewById(R.id.Main_form);
        Main_form.setVisibility(View.GONE);
        start_form.setVisibility(View.VISIBLE);

        list = findViewById(R.id.list);

        pgsBar = findViewById(R.id.pBar);

        // From API 23, beacon ranging gets no results unless location permission is granted at
        // runtime. A grant starts the scan again; a denial only shows up as no beacons found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Loading...");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();

        Intent intent = getIntent();
        if (extras != null) {
            // The default UserInfo created above is kept only when the intent has no extras.
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
        }

        beaconManager = BeaconManager.getInstanceForApplication(this);
        try {
            // A false result raises the Bluetooth-off dialog, and a RuntimeException raises the
            // no-LE dialog. Either dialog is shown without blocking, so the setup below still
            // runs. Dismissing either one finishes the activity and ends the process.
            if (!beaconManager.checkAvailability()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable bluetooth in settings and restart this application.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        sbeaconActivity.this.finish();
                        System.exit(0);
                    }
                });
                builder.show();
            }
        } catch (RuntimeException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE not available");
            builder.setMessage("Sorry, this device does not support Bluetooth LE.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    sbeaconActivity.this.finish();
                    System.exit(0);
                }
            });
            builder.show();

        }

        // iBeacon advertisement layout
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Runs for 10 s and ticks every 1 s. With setMax(10), the bar moves about one step per
        // tick.
        yourCountDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                tv_remarks.setText("Searching Class ...");
                pgsBar.setProgress(pgsBar.getProgress() + 1);
            }

            public void onFinish() {
                // Unbinding stops ranging, so newRangedBeacons no longer changes while it is read
                // below.
                beaconManager.unbind(sbeaconActivity.this);
                pgsBar.setVisibility(View.GONE);
                if (newRangedBeacons.size()>0){
                    beaconIndex = 1;
                    String sbeacon = "<IBCN><a>";
                    for (Beacon b : newRangedBeacons){
                        // Only beacons under 100 are written. Example: if the second of three
                        // beacons is at 120, the string holds tags -1 and -3 but nothing for -2.
                        if (b.getDistance()<100) {
                            sbeacon = sbeacon +
                                    "<IBID1-" + beaconIndex.toString() + ">" + b.getId1() + "</IBID1-" + beaconIndex.toString() + ">"
                                    + "<IBID2-" + beaconIndex.toString() + ">" + b.getId2() + "</IBID2-" + beaconIndex.toString() + ">"
                                    + "<IBID3-" + beaconIndex.toString() + ">" + b.getId3() + "</IBID3-" + beaconIndex.toString() + ">"
                                    + "<IBD-" + beaconIndex.toString() + ">" + b.getDistance() + "</IBD-" + beaconIndex.toString() + ">";
                        }
                        // This runs for every beacon, including skipped ones. That keeps each
                        // beacon's number equal to its place in the list.
                        beaconIndex = beaconIndex + 1;
                    }
                    sbeacon = sbeacon + "</a>";
                    // wsmSoap is assigned later in onCreate. onFinish fires ten seconds after
                    // start(), so by then the listener is in place.
                    wsmSoap.SAppUser_Beacon_Att(userinfo,sbeacon);
                }else{
                    tv_remarks.setText("No beacon found");
                }

            }
        };

        // Clears the summary and beacon list before binding. bind() connects in the background and
        // then calls onBeaconServiceConnect.
        rangedSummary = "";
        newRangedBeacons.clear();
        beaconManager.bind(this);
        pgsBar.setMax(10);
        pgsBar.setProgress(0);
        pgsBar.setVisibility(View.VISIBLE);
        yourCountDownTimer.start();

        wsmSoap = new WSMSoap();
        // onInit shows the loading dialog and onComplete or onCancelled dismisses it. onError only
        // shows its own dialog.
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String s) {
                AlertDialog dlg = new AlertDialog.Builder(sbeaconActivity.this).create();
                dlg.setCancelable(false);

                String errormsg = "";

                dlg.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // An empty reply means the request failed, so the message comes from the error
                // text that wsmSoap kept.
                if (s.length()==0){
                    errormsg = wsmSoap.errormsg;
                }else{
                    // GetValue returns the text between the two marker strings in the reply. The
                    // status only needs to contain SUCCESS to count.
                    String status = wsmSoap.GetValue("#+F1#", "#-F1#", s);
                    String remarks = wsmSoap.GetValue("[+REMARKS]", "[-REMARKS]", s);

                    if (status.indexOf("SUCCESS") >= 0) {
                        int row = 0;
                        try {
                            // A missing or non-numeric count leaves row at 0, so no class rows are
                            // built.
                            row = Integer.parseInt(wsmSoap.GetValue("[+ROW]", "[-ROW]", s));
                        } catch (NumberFormatException e) { }

                        int row2 = 0;
                        try {
                            row2 = Integer.parseInt(wsmSoap.GetValue("[+2ROW]", "[-2ROW]", s));
                        } catch (NumberFormatException e) { }

                        // The result panel replaces the start panel only if at least one class or
                        // event came back. Otherwise the server's remarks are shown on the start
                        // panel.
                        if (row>0 || row2>0){
                            Main_form.setVisibility(View.VISIBLE);
                            start_form.setVisibility(View.GONE);
                        }else{
                            tv_remarks.setText(remarks);
                        }

                        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                        // Example: with row = 2, this reads [+F1:SUBJECT]…[-F1:SUBJECT], then the
                        // F2 fields, making two list entries in that order.
                        for (int i = 1; i <= row; i++)
                        {
                            Map<String, String> datum = new HashMap<String, String>(2);
                            datum.put("SUBJECT", wsmSoap.GetValue("[+F" + i + ":SUBJECT]", "[-F" + i + ":SUBJECT]", s));
                            datum.put("SECTION_NO", "Section: " + wsmSoap.GetValue("[+F" + i + ":SECTION_NO]", "[-F" + i + ":SECTION_NO]", s));
                            datum.put("SLOT", "Classroom: " + wsmSoap.GetValue("[+F" + i + ":DAY]", "[-F" + i + ":DAY]", s));
                            datum.put("ATDATE", "Start: " + wsmSoap.GetValue("[+F" + i + ":ATDATE]", "[-F" + i + ":ATDATE]", s));
                            data.add(datum);
                        }

                        // Event rows reuse the F index, but their field names start with 2. That
                        // keeps F1 event fields apart from F1 class fields, and events are added
                        // after classes.
                        for (int j = 1; j <= row2; j++)
                        {
                            Map<String, String> datum = new HashMap<String, String>(2);
                            datum.put("SUBJECT", "Event");
                            datum.put("SECTION_NO", wsmSoap.GetValue("[+F" + j + ":2EVENT]", "[-F" + j + ":2EVENT]", s));
                            datum.put("SLOT", "Start: " + wsmSoap.GetValue("[+F" + j + ":2ATDATE]", "[-F" + j + ":2ATDATE]", s));
                            datum.put("ATDATE", "");
                            data.add(datum);
                        }

                        // When both counts are 0, no adapter is set and the list stays as it was.
                        if (!data.isEmpty()) {
                            SimpleAdapter adapter = new SimpleAdapter(sbeaconActivity.this, data, R.layout.sbeaconrow, new String[]{"SUBJECT", "SECTION_NO", "SLOT", "ATDATE"}, new int[]{R.id.label1, R.id.label2, R.id.label3, R.id.label4});
                            list.setAdapter(adapter);
                        }

                    } else {
                        errormsg = status;
                    }
                }
                if (errormsg.length() > 0) {
                    dlg.setCancelable(false);
                    dlg.setTitle("Error");
                    dlg.setMessage(errormsg);
                    dlg.show();
                }

                // signout runs on every reply, even when errormsg is empty. The screen closes only
                // if wsmSoap.signout returns true.
                signout(errormsg);
                progressBar.dismiss();
            }

            @Override
            public void onError(Throwable throwable) {
                AlertDialog dlg = new AlertDialog.Builder(sbeaconActivity.this).create();
                dlg.setCancelable(false);
                dlg.setTitle("System Error");
                dlg.setMessage(throwable.toString());

                dlg.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();

                // The exception text goes to signout as the message, so wsmSoap can decide whether
                // the screen closes.
                signout(throwable.toString());

            }

            @Override
            public void onInit() {
                progressBar.show();
            }

            @Override
            public void onCancelled() {
                progressBar.dismiss();
            }
        });
    }

    /**
     * Closes the activity only when wsmSoap.signout, given the message and this context, returns
     * true.
     */
    private void signout(String errormsg) {
        if (wsmSoap.signout(errormsg,this)){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and cancelling the timer here stop scanning and the timed submit from running
        // against a screen that is gone.
        beaconManager.unbind(this);
        yourCountDownTimer.cancel();
        // The manager outlives this screen, so the notifiers added in onBeaconServiceConnect go.
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate() destroys this instance first, so onDestroy unbinds and cancels the old
            // timer before the new onCreate binds again.
            recreate();
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Null major and minor match any beacon with this UUID
        Region region = new Region("iBeacon", Identifier.parse("b9407f30-f5f8-466e-aff9-25556b57fe6d"), null, null);

        // This notifier only logs region changes. Attendance data comes only from the range
        // notifier below.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.d("iBeacon", "Enter Region");
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d("iBeacon", "Exit Region");
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.d("MyActivity", "Determine State" + state);
            }
        });

        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
                // The flag is set when a ranged beacon equals, by Beacon.equals, one already
                // stored. Only beacons without a match are added and numbered.
                Boolean beaconNew=false;
                for (Beacon beacon : iBeacons){
                    if (iBeacons.size() > 0) {
                        beaconNew = false;
                        for (Beacon oldBeacon:newRangedBeacons){
                            if (beacon.equals(oldBeacon)){
                                beaconNew = true;
                                break;
                            }
                        }
                        if (!beaconNew) {
                            newRangedBeacons.add(beacon);
                            rangedSummary = rangedSummary + beaconIndex.toString() +")" + " UUID:" + beacon.getId1() +
                                    ", major:" + beacon.getId2() + ", minor:" + beacon.getId3() + ", Distance:" + beacon.getDistance() + ", ";
                            beaconIndex = beaconIndex +1;
                        }

                    }
                }
                // After five distinct beacons, scanning stops early. The timer still runs to its
                // end before anything is sent.
                if (newRangedBeacons.size()>=5){
                    beaconManager.unbind(sbeaconActivity.this);
                }
            }
        });

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling first means the timer's onFinish cannot send beacons after the user leaves.
        yourCountDownTimer.cancel();
        try
        {
            // Any failure while cancelling, such as when no request has started, is ignored so
            // that finish() still runs.
            wsmSoap.cancelTask();
        } catch (Exception ignore) { }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow goes through the same cancel-and-finish path as the back
        // button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
}
