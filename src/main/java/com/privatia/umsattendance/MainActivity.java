/*
 * Lecturer home screen. It takes the user info from the login intent, shows the new-version
 * message once if login set one, greets the user and wires four buttons to the course list, QR
 * scan, beacon and beacon search screens. The options menu opens the about screen or signs out;
 * signing out clears the saved login and returns to LoginActivity.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lecturer home screen that opens the lecturer screens with the same user info.
 */
public class MainActivity extends AppCompatActivity {
    private UserInfo userinfo;
    private TextView tv_welcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Bundle bundle = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent loginIntent = getIntent();
        // If there are no extras, or the extras hold no "userinfo", a blank UserInfo is used, so
        // the getters below return empty strings.
        if (bundle != null) {
            userinfo = (UserInfo) loginIntent.getSerializableExtra("userinfo");
            if (userinfo == null) {
                userinfo = new UserInfo();
            }
        }
        // A non-empty version message from the login data is shown once on opening.
        if (!userinfo.getAPPVMSG().equals("")) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setTitle("New Version");
            alertDialog.setMessage(userinfo.getAPPVMSG());
            alertDialog.show();
        }
        tv_welcome = findViewById(R.id.tv_welcome);
        tv_welcome.setText(userinfo.getUserName());
        openOnClick(R.id.course_button, CourseListActivity.class);
        openOnClick(R.id.scan_button, ScanQRCActivity.class);
        openOnClick(R.id.beacon_button, beaconActivity.class);
        openOnClick(R.id.searchbeacon_button, SearchBeaconActivity.class);
    }

    /**
     * Each button marks this screen as the origin in the user info passed on.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        // The listener reads the userinfo field at click time, so the same object, with
        // currentForm set to "MAIN", goes to each screen.
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userinfo.setCurrentForm("MAIN");
                Intent intent = new Intent(MainActivity.this, screen);
                intent.putExtra("userinfo", userinfo);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_smain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The about screen gets the same user info so it can show the user name.
        if (id == R.id.action_about) {
            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
            intent.putExtra("userinfo", userinfo);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_signout) {
            // The store must be opened before deleteEntry and closed afterwards.
            MySetting ms = new MySetting(this);
            ms.open();
            // Removing the stored password and saved-login flag keeps the next launch from signing
            // in again.
            ms.deleteEntry("USERPWD");
            ms.deleteEntry("SAVELOGIN");
            ms.close();
            // This screen finishes first. FLAG_ACTIVITY_CLEAR_TOP then clears any activities above
            // an existing LoginActivity in the task instead of stacking a new copy on top of them.
            finish();
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.putExtra("userinfo", userinfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
