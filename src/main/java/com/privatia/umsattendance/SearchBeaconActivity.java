/*
 * Scans for beacons for ten seconds, sends the ones it found to the server, and lists the
 * classrooms the server matches to them. The beacon callbacks add each distinct beacon to
 * newRangedBeacons. The timer's onFinish reads that list, builds a tagged string of identifiers
 * and distances, and hands it to wsmSoap.App_Beacon_Src. The wsmSoap listener parses the reply
 * into list rows and swaps the start form for the result form when there are rows. A long press on
 * a row offers to share its fields as text.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class SearchBeaconActivity extends AppCompatActivity implements BeaconConsumer {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches on it to
     * restart the screen.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    public static final String TAG = "BeaconsEverywhere";

    private BeaconManager beaconManager;

    /**
     * Distinct beacons seen during this scan. The range callback appends to it, and the timer's
     * onFinish reads it to build the request. It is cleared just before bind so each scan starts
     * empty.
     */
    private ArrayList<Beacon> newRangedBeacons = new ArrayList<>();

    // Shows the classrooms matched to the found beacons
    private ListView list;

    private WSMSoap wsmSoap;
    private ProgressDialog progressBar;
    private UserInfo userinfo;
    private TextView tv_remarks;

    /**
     * Scan progress: max 10 with one step per timer tick, so it fills over the ten seconds.
     */
    private ProgressBar pgsBar;

    /**
     * Ten-second scan window. Each tick advances pgsBar, and onFinish stops scanning and submits
     * what was found.
     */
    CountDownTimer yourCountDownTimer;

    private View mFormView;
    private LinearLayout Main_form, start_form;

    /**
     * Taken when the activity is constructed. If the device has no Bluetooth adapter this is null.
     */
    final BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Readable running list of new beacons, such as "1) UUID:..., major:..., minor:...,
     * Distance:..., ", built in the range callback.
     */
    String rangedSummary = "";
    /**
     * Counter shared by both phases. The range callback numbers new beacons from 1, and onFinish
     * resets it to 1 and reuses it for the request tags.
     */
    Integer beaconIndex = 1;

    /**
     * Enables Bluetooth if needed, checks permission and BLE support, then binds the beacon
     * manager. It starts the ten-second timer and wires the server and list listeners; scanning
     * itself begins in onBeaconServiceConnect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_beacon);

        // Only starts enabling the adapter. The adapter may still be off when checkAvailability
        // runs below, so an enable that has started is not reported as Bluetooth being off.
        boolean enabling = false;
        if (bAdapter != null && !bAdapter.isEnabled()) {
            enabling = bAdapter.enable();
        }

        tv_remarks = findViewById(R.id.tv_remarks);
        start_form = findViewById(R.id.start_form);
        Main_form = findViewById(R.id.Main_form);
        // The start form with the progress bar shows while scanning; the result form appears only
        // when the reply has rows.
        Main_form.setVisibility(View.GONE);
        start_form.setVisibility(View.VISIBLE);
        list = findViewById(R.id.list);
        pgsBar = findViewById(R.id.pBar);

        // Location permission must be requested at runtime on Android 6 and later
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},

                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        // Shown by the listener's onInit and dismissed in onComplete and onCancelled.
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Loading...");

        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        // Without extras the empty UserInfo above is kept.
        if (extras != null) {
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
        }

        beaconManager = BeaconManager.getInstanceForApplication(this);
        try {
            // checkAvailability is false when Bluetooth is off. If it throws, the catch below
            // treats that as no BLE support.
            if (!beaconManager.checkAvailability() && !enabling) {
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable bluetooth in settings and restart this application.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog ends the activity and also exits the whole
                        // process, so the user must start the app again.
                        finish();
                        System.exit(0);
                    }

                });
                builder.show();
            }
        } catch (RuntimeException e) {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE not available");
            builder.setMessage("Sorry, this device does not support Bluetooth LE.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                    System.exit(0);
                }

            });
            builder.show();
        }

        // iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(
                "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // 10000 ms in 1000 ms ticks gives about ten ticks, matching pgsBar's max of 10.
        yourCountDownTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {

                tv_remarks.setText("Searching...");
                pgsBar.setProgress(pgsBar.getProgress() + 1);

            }

            public void onFinish() {
                // Stops scanning; the range callback may already have unbound after five beacons,
                // and the submit below runs either way.
                beaconManager.unbind(SearchBeaconActivity.this);
                pgsBar.setVisibility(View.GONE);

                // Nothing is sent when no beacon was seen.
                if (newRangedBeacons.size() <= 0){
                    tv_remarks.setText("Beacon not found");
                } else {
                    beaconIndex = 1;
                    // Example with one beacon at 3.2:
                    // "<IBCN><a><IBID1-1>uuid</IBID1-1><IBID2-1>major</IBID2-1><IBID3-1>minor</IBID3-1><IBD-1>3.2</IBD-1></a>".
                    String s = "<IBCN><a>";

                    for (Beacon b : newRangedBeacons) {
                        // Beacons 40 or more away are left out, but the index below still
                        // advances. With a first beacon at 50 and a second at 2, only the "-2"
                        // tags appear.
                        if (b.getDistance() < 40) {
                            s = s + "<IBID1-" + beaconIndex.toString() + ">" + b.getId1() +
                                    "</IBID1-" + beaconIndex.toString() + ">" +
                                    "<IBID2-" + beaconIndex.toString() + ">" + b.getId2() +
                                    "</IBID2-" + beaconIndex.toString() + ">" +
                                    "<IBID3-" + beaconIndex.toString() + ">" + b.getId3() +
                                    "</IBID3-" + beaconIndex.toString() + ">" +
                                    "<IBD-" + beaconIndex.toString() + ">" + b.getDistance() +
                                    "</IBD-" + beaconIndex.toString() + ">";
                        }
                        beaconIndex = beaconIndex + 1;
                    }

                    s = s + "</a>";
                    // wsmSoap is assigned after the timer starts. The first onFinish comes about
                    // ten seconds later, so wsmSoap is set by then.
                    wsmSoap.App_Beacon_Src(userinfo, s);
                }

            }

        };

        // Reset before bind, so the callbacks that bind triggers start from an empty state.
        rangedSummary = "";
        newRangedBeacons.clear();
        // Binding connects the beacon service asynchronously; onBeaconServiceConnect then starts
        // monitoring and ranging.
        beaconManager.bind(this);

        pgsBar.setMax(10);
        pgsBar.setProgress(0);
        pgsBar.setVisibility(View.VISIBLE);

        yourCountDownTimer.start();

        // Listener callbacks reuse wsmSoap.errormsg and wsmSoap.GetValue of this screen's own client.
        wsmSoap = new WSMSoap();
        // onInit shows the progress dialog, onComplete parses the reply, and onCancelled hides the
        // dialog.
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String s) {
                AlertDialog alertDialog = new AlertDialog.Builder(SearchBeaconActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String errormsg = "";

                // An empty reply means the request failed, and the message comes from wsmSoap.errormsg.
                if (s.length() == 0) {
                    errormsg = wsmSoap.errormsg;
                } else {
                    String F1 = "";

                    // F1 is the status text between "#+F1#" and "#-F1#". Containing SUCCESS means
                    // success; any other F1 becomes the error message.
                    F1 = wsmSoap.GetValue("#+F1#", "#-F1#", s);

                    String header_Remarks = "";
                    header_Remarks = wsmSoap.GetValue("[+REMARKS]", "[-REMARKS]", s);

                    if (F1.indexOf("SUCCESS") >= 0) {
                        int rows;
                        try {
                            // A missing or non-numeric ROW count counts as zero rows. The result
                            // form then stays hidden, the remarks are shown and no list is built.
                            rows = Integer.parseInt(wsmSoap.GetValue("[+ROW]", "[-ROW]", s));
                        } catch (NumberFormatException nfe) {
                            rows = 0;
                        }

                        // Only a positive row count swaps the start form for the result form.
                        if (rows > 0) {
                            Main_form.setVisibility(View.VISIBLE);
                            start_form.setVisibility(View.GONE);
                        } else {
                            tv_remarks.setText(header_Remarks);
                        }

                        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                        Map<String, String> listitem;  // String, String -- one row

                        // Row j is read from numbered tags; with rows = 2 the loop reads
                        // "[+F1:BEACON_PASS]"..."[-F1:BEACON_PASS]", then the same for F2.
                        for (int j = 1; j <= rows; j++) {
                            listitem = new HashMap<String, String>(2);

                            String BeaconPass = wsmSoap.GetValue("[+F" + j + ":BEACON_PASS]", "[-F" + j + ":BEACON_PASS]", s);
                            listitem.put("BEACON_PASS", BeaconPass);

                            String Distance = wsmSoap.GetValue("[+F" + j + ":DISTANCE]", "[-F" + j + ":DISTANCE]", s);
                            // A DISTANCE value of "3" is shown as "Distance: 3Meter".
                            listitem.put("DISTANCE", "Distance: " + Distance + "Meter");

                            String ClassroomDesc = wsmSoap.GetValue("[+F" + j + ":CLASSROOMDESC]", "[-F" + j + ":CLASSROOMDESC]", s);
                            listitem.put("CLASSROOMDESC", "Classroom: " + ClassroomDesc);

                            String ClassroomID = wsmSoap.GetValue("[+F" + j + ":CLASSROOMID]", "[-F" + j + ":CLASSROOMID]", s);
                            listitem.put("CLASSROOMID", ClassroomID);

                            data.add(listitem);
                        }

                        // With no rows the list keeps whatever adapter it had before.
                        if (!data.isEmpty()) {
                            // Three keys are bound to label1–label3. CLASSROOMID stays in each map
                            // and is used only by the long-press share text.
                            SimpleAdapter adapter = new SimpleAdapter(SearchBeaconActivity.this, data,
                                    R.layout.searchbeaconrow,
                                    new String[]{"BEACON_PASS","DISTANCE","CLASSROOMDESC"},
                                    new int[]{R.id.label1, R.id.label2, R.id.label3}
                            );
                            list.setAdapter(adapter);
                        }
                    } else {
                        errormsg = F1;
                    }
                }

                // errormsg is non-empty only for an empty reply or a non-SUCCESS status, so the
                // alert is shown only on failure.
                if (errormsg.length() > 0) {
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errormsg);
                    alertDialog.show();
                }

                // Reached on every onComplete path, so the progress dialog closes whether the
                // reply succeeded or not.
                progressBar.dismiss();
            }

            @Override
            public void onError(Throwable th) {
                AlertDialog alertDialog = new AlertDialog.Builder(SearchBeaconActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("System Error");
                // toString gives the exception class name plus its message.
                alertDialog.setMessage(th.toString());

                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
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

        // A long press builds "pass, Distance: 3Meter, Classroom: X, id" from the row map and asks
        // before opening the share chooser.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Belongs to the listener object and is overwritten on each long press, so OK shares
            // the row pressed last.
            String ss = "";
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {

                Toast.makeText(SearchBeaconActivity.this,"Share to external...",Toast.LENGTH_LONG).show();

                // Each item is one of the maps built in onComplete.
                Map<String, String> m = (Map<String, String>) adapter.getItemAtPosition(position);

                String label1 = m.get("BEACON_PASS");
                ss = label1;

                label1 = m.get("DISTANCE");
                ss = ss + ", " + label1;

                label1 = m.get("CLASSROOMDESC");
                ss = ss + ", " + label1;

                label1 = m.get("CLASSROOMID");
                ss = ss + ", " + label1;

                AlertDialog alertDialog = new AlertDialog.Builder(SearchBeaconActivity.this).create();
                alertDialog.setCancelable(true);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, ss);
                        sendIntent.setType("text/plain");

                        startActivity(Intent.createChooser(sendIntent, "Share info to.."));
                    }
                });
                alertDialog.setTitle("Share");
                alertDialog.setMessage("Share data to external app?");
                alertDialog.show();

                // Returning true consumes the long press.
                return true;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding again here is harmless if the timer or the five-beacon limit already unbound.
        // Cancelling the timer keeps onFinish from submitting after the screen is gone.
        beaconManager.unbind(this);
        yourCountDownTimer.cancel();
        // The manager outlives this screen, so the notifiers added in onBeaconServiceConnect go.
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan started before the answer, without the permission, so it starts again.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate runs onCreate again, which starts a new scan with the permission in place.
            recreate();
        }
    }

    /**
     * Called once the service bound in onCreate connects. It registers the notifiers and starts
     * monitoring and ranging one region.
     */
    @Override
    public void onBeaconServiceConnect() {

        // Only the first identifier is fixed; the null second and third identifiers match any
        // major and minor.
        Region region = new Region("iBeacon", Identifier.parse("b9407f30-f5f8-466e-aff9-25556b57fe6d"), null, null);

        // Monitoring only logs region events; beacons are collected by the range notifier below.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.d("iBeacon","Enter Region");
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d("iBeacon","Exit Region");
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.d("MyActivity","Determine State" + state );
            }
        });
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Each ranging cycle delivers the beacons currently in range, and this adds the ones not
        // stored yet.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beaconList, Region region) {

                Boolean b = false;

                for (Beacon beacon: beaconList) {
                    if (beaconList.size() > 0) {
                        b = false;

                        for (Beacon beacon1: newRangedBeacons) {
                            // Beacon.equals decides duplicates, so a beacon reported in many
                            // cycles is stored once.
                            if (beacon.equals(beacon1)) {
                                b = true;
                                break;
                            }
                        }

                        if (!b){
                            newRangedBeacons.add(beacon);

                            rangedSummary = rangedSummary  + beaconIndex.toString()
                                    + ") UUID:"
                                    + beacon.getId1()
                                    + ", major:"
                                    + beacon.getId2()
                                    + ", minor:"
                                    + beacon.getId3()
                                    + ", Distance:"
                                    + beacon.getDistance() + ", ";

                            beaconIndex = beaconIndex + 1;

                        }

                    }

                }

                // Stop scanning once five distinct beacons have been collected
                if (newRangedBeacons.size() >= 5) {
                    // Unbinding stops ranging early. The timer keeps running and still submits in
                    // onFinish.
                    beaconManager.unbind(SearchBeaconActivity.this);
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
        // Cancelling the timer before finishing means onFinish never submits for a screen being
        // left. Any error from cancelTask is ignored so the screen always closes.
        yourCountDownTimer.cancel();
        try {
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button acts as back
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds no items; returning true still lets the options menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
