/*
 * Shows the activity_test222 layout when created and adds nothing beyond the standard compat
 * activity behavior.
 */
package com.privatia.umsattendance;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class test222Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test222);
    }
}
