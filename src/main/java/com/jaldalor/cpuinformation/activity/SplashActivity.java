package com.jaldalor.cpuinformation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the pro version's back press closes the app through here
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // open the screen the user used last (3D dashboard or 2D main screen)
        Intent intent;
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("start_3d", true))
            intent = new Intent(this, Dashboard3DActivity.class);
        else
            intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
