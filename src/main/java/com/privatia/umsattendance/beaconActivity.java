/*
 * Scans for nearby iBeacons for ten seconds, sends the ones it found as an attendance record for
 * the user passed in the intent, and lists the events the server returns. onCreate binds the
 * beacon manager and starts a countdown. Once the service connects, onBeaconServiceConnect
 * monitors and ranges one region, and the range callback collects distinct beacons into
 * newRangedBeacons. When the countdown ends it unbinds, builds a tagged payload from those beacons
 * and hands it to WSMSoap. The WSMSoap listener then fills the list or shows an error, and calls
 * signout. Back and the up arrow cancel the countdown and any pending request before closing.
 */
package com.privatia.umsattendance;

import android.Manifest;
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
import java.util.Iterator;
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

/**
 * Implements BeaconConsumer so that bind(this) in onCreate leads to onBeaconServiceConnect, where
 * monitoring and ranging begin.
 */
public class beaconActivity extends AppCompatActivity implements BeaconConsumer {
    private BeaconManager beaconManager;
    public static final String TAG = "BeaconsEverywhere";
    /**
     * Distinct beacons seen during this scan. The range callback fills it, and the countdown's
     * onFinish reads it once. It is cleared just before bind.
     */
    private ArrayList<Beacon> newRangedBeacons = new ArrayList<>();
    final BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

    String rangedSummary="";
    /**
     * Running number shared by the range callback's summary and the payload tags. It starts at 1
     * and is set back to 1 before the payload is built.
     */
    Integer beaconIndex=1;



    /**
     * This screen's client; its listener receives the replies.
     */
    private WSMSoap wsmSoap;
    private UserInfo userinfo;
    private ListView list;
    private ProgressBar pgsBar;
    private LinearLayout Main_form,start_form;
    private ProgressDialog progressBar;
    private TextView tv_remarks;
    /**
     * Request code matched in onRequestPermissionsResult to tell that the answer belongs to the
     * location request.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Passes the message to WSMSoap.signout and closes the screen only when that call returns
     * true. It runs after every reply and error, with an empty string after a success.
     */
    private void signout(String xerrormsg)
    {
        if (wsmSoap.signout(xerrormsg,this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon);

        tv_remarks = findViewById(R.id.tv_remarks);
        start_form= findViewById(R.id.start_form);
        Main_form= findViewById(R.id.Main_form);
        // The start form with its progress bar shows during the scan. The main form with the event
        // list replaces it only when the server returns at least one row.
        Main_form.setVisibility(View.GONE);
        start_form.setVisibility(View.VISIBLE);
        list = findViewById(R.id.list);
        pgsBar = findViewById(R.id.pBar);

        //gps  related
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Location permission is requested at runtime on API 23 and up. The scan starts anyway
            // without waiting for the answer, and starts again once it is granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        // Shown by the listener's onInit and dismissed on completion or cancellation, so it covers
        // the time a request is in flight.
        progressBar =new ProgressDialog(this);
        progressBar.setMessage("Loading...");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Stays an empty UserInfo when the intent carries no extras; otherwise it becomes whatever
        // was stored under "userinfo".
        userinfo = new UserInfo();
        Intent intent = getIntent();

        if (extras != null) {
            userinfo=(UserInfo)intent.getSerializableExtra("userinfo");

        }

        beaconManager = BeaconManager.getInstanceForApplication(this);
        try {
            // A false result means Bluetooth is off, while the RuntimeException path below covers
            // devices without Bluetooth LE. Either dialog ends the process when dismissed, but
            // onCreate keeps setting up the scan until then.
            if (!beaconManager.checkAvailability()) {
                // Bluetooth is not enabled
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable bluetooth in settings and restart this application.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        beaconActivity.this.finish();
                        System.exit(0);
                    }
                });

                builder.show();
            }
        }
        catch (RuntimeException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE not available");
            builder.setMessage("Sorry, this device does not support Bluetooth LE.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    beaconActivity.this.finish();
                    System.exit(0);
                }
            });
            builder.show();
        }
        // The layout declares three identifier fields, later read through getId1, getId2 and
        // getId3, and a power byte the library uses for distance estimates. It is added before
        // bind so the service can parse these frames.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Ten-second scan window ticking once a second. Each tick advances the bar by one, so with
        // setMax(10) below it fills as the window closes.
        yourCountDownTimer = new CountDownTimer(10 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                tv_remarks.setText("Searching Beacon ...");
                int i = pgsBar.getProgress();
                pgsBar.setProgress(i + 1);
            }
            public void onFinish() {
                // Unbinding stops ranging, so newRangedBeacons no longer changes while the loop
                // below reads it.
                beaconManager.unbind(beaconActivity.this);
                pgsBar.setVisibility(View.GONE);
                // Example: two collected beacons, the first at distance 2.5 and the second at 150.
                // Only the first passes the check below, giving
                // "<IBCN><a><IBID1-1>…</IBID1-1><IBID2-1>…</IBID2-1><IBID3-1>…</IBID3-1><IBD-1>2.5</IBD-1></a>".
                // beaconIndex still advances for the skipped beacon, so tag numbers can have gaps.
                if (newRangedBeacons.size() > 0) {
                    beaconIndex=1;
                    String cmddata = "<IBCN><a>";
                    Iterator<Beacon> itr = newRangedBeacons.iterator();
                    while (itr.hasNext()) {
                        Beacon element = itr.next();
                        if (element.getDistance()<100) {
                            cmddata = cmddata + "<IBID1-" + beaconIndex.toString() + ">" + element.getId1() + "</IBID1-" + beaconIndex.toString() + ">";
                            cmddata = cmddata + "<IBID2-" + beaconIndex.toString() + ">" + element.getId2() + "</IBID2-" + beaconIndex.toString() + ">";
                            cmddata = cmddata + "<IBID3-" + beaconIndex.toString() + ">" + element.getId3() + "</IBID3-" + beaconIndex.toString() + ">";
                            cmddata = cmddata + "<IBD-" + beaconIndex.toString() + ">" + element.getDistance() + "</IBD-" + beaconIndex.toString() + ">";
                        }
                        beaconIndex++;
                    }
                    cmddata = cmddata + "</a>";
                    // If every collected beacon is at distance 100 or more, the request still goes
                    // out with an empty "<a></a>" block. The reply arrives through the listener
                    // set below.
                    wsmSoap.AppUser_Beacon_Att(userinfo, cmddata);
                }
                else
                    tv_remarks.setText("No beacon found");

            }
        };

        // Clearing state here gives each created screen a fresh scan; recreate after a permission
        // grant runs this again.
        rangedSummary="";
        newRangedBeacons.clear();
        beaconManager.bind(this);
        pgsBar.setMax(10);
        pgsBar.setProgress(0);
        pgsBar.setVisibility(View.VISIBLE);
        // onFinish uses wsmSoap, which is assigned on the next line; the first finish comes ten
        // seconds later.
        yourCountDownTimer.start();
        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String result) {

                AlertDialog alertDialog = new AlertDialog.Builder(beaconActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String errormsg ="";
                String remarks="";
                List<Map<String, String>> data = null;
                // An empty result means the request failed, and WSMSoap holds its own message in
                // errormsg.
                if (result.length()==0)
                {
                    errormsg = wsmSoap.errormsg;
                }
                else {
                    errormsg = wsmSoap.GetValue("#+F1#", "#-F1#", result);
                    remarks = wsmSoap.GetValue("[+2REMARKS]", "[-2REMARKS]", result);
                    // A reply whose F1 field contains SUCCESS counts as success. ROW gives the
                    // number of event rows that follow; a missing or non-numeric count becomes 0,
                    // so only the remarks show.
                    if (errormsg.indexOf("SUCCESS") >= 0){
                        int row=0;
                        try {
                            row = Integer.parseInt(wsmSoap.GetValue("[+2ROW]", "[-2ROW]", result));
                        }
                        catch (NumberFormatException f) {
                            row = 0;
                        }
                        if (row>0) {
                            Main_form.setVisibility(View.VISIBLE);
                            start_form.setVisibility(View.GONE);
                        }
                        else
                        {
                            tv_remarks.setText(remarks );
                        }
                        data = new ArrayList<Map<String, String>>();
                        // Rows are numbered from 1, so row 1 is read from markers such as
                        // "[+F1:2EVENT]". The keys EVENT and ATDATE fill label1 and label2 in each
                        // list row.
                        for (int i = 1; i <= row; i++) {
                            Map<String, String> datum = new HashMap<String, String>(2);
                            datum.put("EVENT", wsmSoap.GetValue("[+F"+i+":2EVENT]","[-F"+i+":2EVENT]",result));
                            datum.put("ATDATE", "Start: "+wsmSoap.GetValue("[+F"+i+":2ATDATE]","[-F"+i+":2ATDATE]",result));
                            data.add(datum);
                        }
                        if (!data.isEmpty()) {
                            SimpleAdapter adapter = new SimpleAdapter(beaconActivity.this, data,
                                    R.layout.beaconrow,
                                    new String[]{"EVENT", "ATDATE"},
                                    new int[]{R.id.label1, R.id.label2});
                            list.setAdapter(adapter);
                        }
                        // Clearing the message after a success keeps the error dialog hidden and
                        // passes an empty string to signout.
                        errormsg="";
                    }

                }
                if (errormsg.length()>0) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errormsg);

                    alertDialog.show();
                }
                signout(errormsg);
                progressBar.dismiss();
            }

            @Override
            public void onError(Throwable error) {
                AlertDialog alertDialog = new AlertDialog.Builder(beaconActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                alertDialog.setMessage(error.toString());
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
                signout(error.toString());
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and the countdown when the screen goes away before the ten seconds end,
        // including on recreate.
        beaconManager.unbind(this);
        yourCountDownTimer.cancel();
        // The manager outlives this screen, so the notifiers added in onBeaconServiceConnect go.
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant rebuilds the screen, which reruns onCreate and starts a fresh scan with the
        // permission in place. A denial leaves the running scan as it is.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }
    @Override
    public void onBeaconServiceConnect() {

        // The region matches beacons by first identifier only; the null second and third
        // identifiers match any value. The same region is used for both monitoring and ranging.
        final Region region = new Region("iBeacon", Identifier.parse("b9407f30-f5f8-466e-aff9-25556b57fe6d"), null,
                null);
        // These callbacks only log region changes; beacons are collected in the range notifier
        // below.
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
            public void didDetermineStateForRegion(int state, Region region) { Log.d("MyActivity", "Determine State" + state);

            }
        });
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Called again and again with the beacons seen in each ranging cycle, for as long as the
        // manager stays bound.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {
                Boolean existingbeacon = false;
                Iterator<Beacon> iterator = beacons.iterator();
                Iterator<Beacon> iterator2 = null;
                while (iterator.hasNext())
                {
                    Beacon beacon = iterator.next();
                    if (beacons.size() > 0)
                    {
                        existingbeacon = false;
                        iterator2 = newRangedBeacons.iterator();
                        while (iterator2.hasNext())
                        {
                            Beacon beacon2 = iterator2.next();
                            // Beacon.equals decides duplicates, so a beacon reported in many
                            // cycles is stored once, as the first object seen for it.
                            if (beacon.equals(beacon2))
                            {
                                existingbeacon = true;
                                break;
                            }
                        }
                        if (!existingbeacon)
                        {
                            newRangedBeacons.add(beacon);
                            // rangedSummary keeps a readable summary numbered by beaconIndex.
                            // Reaching the payload step resets beaconIndex.
                            rangedSummary = rangedSummary + "" + beaconIndex.toString() + ") UUID:" + beacon.getId1() + ", major:" + beacon.getId2()
                                    + ", minor:" + beacon.getId3() + ", Distance:" + beacon.getDistance() + ", ";
                            beaconIndex++;
                        }
                    }
                }
                // Five distinct beacons end ranging early; the countdown still runs to its end
                // before the payload is built.
                if (newRangedBeacons.size() >= 5)
                    beaconManager.unbind(beaconActivity.this);
            }

        });
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Created in onCreate and cancelled in onBackPressed and onDestroy.
     */
    CountDownTimer yourCountDownTimer ;

    @Override
    public void onBackPressed() {
        // Cancelling first keeps onFinish from sending a payload while the screen closes. Any
        // exception from cancelTask is ignored.
        yourCountDownTimer.cancel();
        try {
            wsmSoap.cancelTask();
        } catch(Exception e) {
            //cancelled exception
        }
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
