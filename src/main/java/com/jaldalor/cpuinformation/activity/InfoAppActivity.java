/*
 * Shows the app's version and a contact entry under a toolbar whose back arrow finishes the
 * activity. The activity is itself the click listener for the contact text, and onClick hands that
 * view's click to AppInfoUtil.connectContact.
 */
package com.jaldalor.cpuinformation.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.AppInfoUtil;

public class InfoAppActivity extends AppCompatActivity implements View.OnClickListener {

    //  View
    public Toolbar toolbar;
    public TextView mTextVersion;
    public TextView mTextContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_app);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_info));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //load data app info
        mTextVersion = findViewById(R.id.text_version);
        // The version text comes from AppInfoUtil.getVersionApp and is set once, when the screen
        // is created.
        mTextVersion.setText(AppInfoUtil.getVersionApp(InfoAppActivity.this));

        mTextContact = findViewById(R.id.text_contact);
        mTextContact.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the contact view is handled, so clicks on any other view that uses this listener do
        // nothing.
        if (view.getId() == R.id.text_contact){
            AppInfoUtil.connectContact(InfoAppActivity.this);
        }
    }
}
