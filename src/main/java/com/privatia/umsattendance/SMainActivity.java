/*
 * Home screen for a signed-in user. It opens the other screens and reports the device position to
 * the server. onCreate reads the UserInfo passed in the intent, shows any new-version message and
 * the user's name, and sets up a WSMSoap client whose replies show up only as toasts. It then
 * starts GPS updates, and each fix is sent at most once per ten-minute block of the clock. Each
 * navigation button sets the current form to SMAIN and passes the same UserInfo on. Sign out
 * clears saved login entries, stops the client and location updates, and returns to login.
 */
package com.privatia.umsattendance;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SMainActivity extends AppCompatActivity {

    private static ImageButton findBtn;

    private LocationManager locationManager;
    private LocationListener listener;
    private TextView tv_gps;

    private UserInfo userinfo;
    private TextView tv_welcome;
    /**
     * This screen's client; its listener handles every reply.
     */
    private WSMSoap wsmSoap;
    /**
     * The default Bluetooth adapter, which is null on a device without Bluetooth. The beacon
     * button checks for null before using it.
     */
    final BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Tens digit of the minute when a fix was last saved. It starts empty, so the first fix is
     * always sent.
     */
    private String gmm = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smain);

        Bundle bundle = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent loginIntent = getIntent();
        // Without extras, userinfo stays a fresh UserInfo. A null extra is also replaced, so the
        // getters below always have an object to work on.
        if (bundle != null) {
            userinfo = (UserInfo) loginIntent.getSerializableExtra("userinfo");
            if (userinfo == null) {
                userinfo = new UserInfo();
            }
            if (userinfo.getCurrentForm().equalsIgnoreCase("LOGIN")) {

            } else if (userinfo.getCurrentForm().equalsIgnoreCase("BARCODE")) {

            }
        }

        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(SMainActivity.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        String title = this.getTitle() + "";
        // A non-empty APPVMSG is shown once, in a dialog at startup.
        if (!userinfo.getAPPVMSG().equals("")) {
            alertDialog.setTitle("New Version");
            alertDialog.setMessage(userinfo.getAPPVMSG());
            alertDialog.show();
        }
        this.setTitle(title);

        tv_welcome = findViewById(R.id.tv_welcome);
        tv_welcome.setText(userinfo.getUserName());

        wsmSoap = new WSMSoap();
        wsmSoap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onComplete(String xresult) {

                final AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(SMainActivity.this).create();
                alertDialog.setCancelable(false);

                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                String xerrormsg = "";
                // An empty reply means the call failed, so the client's errormsg is reported
                // instead.
                if ( xresult.length()==0 ) {
                    xerrormsg = wsmSoap.errormsg;
                } else {
                    // The status field counts as success when it contains SUCCESS anywhere.
                    // Success is silent, and only failure text reaches the user.
                    xerrormsg = wsmSoap.GetValue("#+F1#","#-F1#",xresult);
                    String remarks = wsmSoap.GetValue("[+2REMARKS]","[-2REMARKS]",xresult);
                    if ( xerrormsg.indexOf("SUCCESS")>=0) {
                        xerrormsg = "";
                    }
                }

                // Failures appear as a long toast rather than a dialog, so a GPS save failing in
                // the background does not block the screen.
                if ( xerrormsg.length()>0 ) {
                    Toast toast = Toast.makeText(getApplicationContext(), xerrormsg, Toast.LENGTH_LONG);
                    toast.show();
                }

            }

            @Override
            public void onError(Throwable e) {

                // Exceptions from the client also show only as a toast; nothing else changes.
                Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onInit() {
            }
        });

        tv_gps = findViewById(R.id.tv_gps);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Takes the minute as two digits and keeps its first character. At 10:37 this
                // gives "37" and then "3", so fixes during 10:30 to 10:39 share one block and only
                // the first is sent. A later hour's block with the same digit is skipped too, if
                // no fix arrived in between.
                String mm = new SimpleDateFormat("mm", Locale.getDefault()).format(new Date());
                // String.format without a Locale uses the device default, so the decimal separator
                // follows it. Five decimals are kept.
                String longs = String.format("%.5f", location.getLongitude());
                String lats = String.format("%.5f", location.getLatitude());

                // Saves the position at most once per ten-minute block
                mm = mm.substring(0,1);
                if ( !gmm.equalsIgnoreCase(mm) ) {
                    gmm = mm;
                    wsmSoap.SAppUser_GPS_save(userinfo, lats, longs);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

                // Switching the provider off sends the user to the system location settings.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        };
        save_gps();

        ImageButton scanBtn = findViewById(R.id.class_button);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userinfo.setCurrentForm("SMAIN");
                Intent intent = new Intent(SMainActivity.this, SCourselistActivity.class);
                intent.putExtra("userinfo", userinfo);
                startActivity(intent);
            }
        });

        scanBtn = findViewById(R.id.scan_button);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userinfo.setCurrentForm("SMAIN");

                Intent intent = new Intent(SMainActivity.this, SScanQRCActivity.class);
                intent.putExtra("userinfo", userinfo);
                startActivity(intent);
            }
        });

        scanBtn = findViewById(R.id.eventatt_button);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userinfo.setCurrentForm("SMAIN");
                Intent intent = new Intent(SMainActivity.this, ExternalWebActivity.class);
                intent.putExtra("userinfo", userinfo);
                intent.putExtra("module","EVENT");
                startActivity(intent);
            }
        });

        scanBtn = findViewById(R.id.digitalid_button);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userinfo.setCurrentForm("SMAIN");
                Intent intent = new Intent(SMainActivity.this, SDigitalidActivity.class);
                intent.putExtra("userinfo", userinfo);
                startActivity(intent);
            }
        });

        scanBtn = findViewById(R.id.performance_button);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userinfo.setCurrentForm("SMAIN");
                Intent intent = new Intent(SMainActivity.this, SPerformanceActivity.class);
                intent.putExtra("userinfo", userinfo);
                startActivity(intent);
            }
        });

        scanBtn = findViewById(R.id.beacon_button);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                userinfo.setCurrentForm("SMAIN");
                // Turns Bluetooth on if it is off. The beacon screen then opens only when the GPS
                // provider is enabled.
                if ( bAdapter != null && !bAdapter.isEnabled() ) {
                    bAdapter.enable();
                }

                if ( CheckGpsStatus() ) {
                    Intent intent = new Intent(SMainActivity.this, sbeaconActivity.class);
                    intent.putExtra("userinfo", userinfo);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Without both location permissions (the GPS provider needs fine location) it only asks for
     * them and registers no updates; onRequestPermissionsResult comes back here once granted.
     */
    void save_gps() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 10 is matched in onRequestPermissionsResult. Below Android M
                // nothing is requested, and updates are not registered either.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, 10);
            }
        } else {
            // Asks the gps provider for fixes at least 5000 ms apart, with no minimum distance,
            // delivered to listener.
            locationManager.requestLocationUpdates("gps", 5000, 0, listener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_smain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Intent intent = new Intent(SMainActivity.this, AboutActivity.class);
            intent.putExtra("userinfo", userinfo);
            startActivity(intent);
            return true;
        }

        // Deletes the USERPWD and SAVELOGIN entries from MySetting before leaving.
        if (id == R.id.action_signout) {
            MySetting ms = new MySetting(this);

            ms.open();
            ms.deleteEntry("USERPWD");
            ms.deleteEntry("SAVELOGIN");
            ms.close();

            // Failures while cancelling the client or removing updates are ignored, so sign-out
            // always goes on to the login screen.
            try {
                wsmSoap.cancelTask();
            } catch (Exception e) {
            }

            try {
                locationManager.removeUpdates(listener);
            } catch (Exception e) {
            }

            finish();

            // CLEAR_TOP asks the system to reuse a LoginActivity already in the back stack and
            // close the activities above it.
            Intent intent = new Intent(SMainActivity.this, LoginActivity.class);
            intent.putExtra("userinfo", userinfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The same cleanup as sign-out, with each step guarded so one failure does not skip the
        // other.
        try {
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }

        try {
            locationManager.removeUpdates(listener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back stops the client and location updates and closes the screen, without asking.
        try {
            wsmSoap.cancelTask();
        } catch (Exception e) {
        }

        try {
            locationManager.removeUpdates(listener);
        } catch (Exception e) {
        }

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Acts only on request code 10 and checks only fine location. save_gps checks both
        // permissions again before registering.
        if (requestCode == 10 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            save_gps();
        }
    }


    /**
     * Returns true when the GPS provider is enabled. Otherwise it shows a dialog asking the user
     * to turn GPS on and returns false, without opening settings.
     */
    public boolean CheckGpsStatus(){

        LocationManager locationManager;
        locationManager = (LocationManager) this.getApplicationContext().getSystemService(LOCATION_SERVICE);
        boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(GpsStatus){
            return true;
        } else{

            AlertDialog.Builder utilDialog = new AlertDialog.Builder(SMainActivity.this);
            utilDialog.setTitle("GPS is off");
            utilDialog.setMessage("Please turn on your phone GPS.");
            utilDialog.setPositiveButton(android.R.string.ok, null);
            // The dismiss listener is empty, so closing the dialog does not retry opening the
            // beacon screen.
            utilDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            utilDialog.show();
        }
        return false;
    }
}
