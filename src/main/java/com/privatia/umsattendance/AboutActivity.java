/*
 * Fills the about screen with the app name, a version text fixed in code and the user name from
 * the "userinfo" extra, and makes the action bar's up arrow act as back.
 */
package com.privatia.umsattendance;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version and the signed-in user.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Without a "userinfo" extra a blank UserInfo is used; its user name is an empty string,
        // so the welcome text stays empty.
        UserInfo userinfo = (UserInfo) getIntent().getSerializableExtra("userinfo");
        if (userinfo == null) {
            userinfo = new UserInfo();
        }
        TextView tv_version = findViewById(R.id.tv_version);
        tv_version.setText(getString(R.string.app_name) + " 1.90");
        TextView tv_welcome = findViewById(R.id.tv_welcome);
        tv_welcome.setText(userinfo.getUserName());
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
