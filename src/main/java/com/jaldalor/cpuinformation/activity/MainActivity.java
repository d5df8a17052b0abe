/*
 * Builds the 2D home screen. It applies the language stored in the default shared preferences, or
 * the device language when none is stored, then inflates the layout and toolbar. Every info button
 * and the 3D button share one click handler. A click plays a sound, then either opens the info
 * screen whose class sits at the same index as the button id, or records start_3d, opens the 3D
 * dashboard and closes this screen.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.SettingsUtil;
import com.jaldalor.cpuinformation.utils.Utils;
import com.jaldalor.cpuinformation.utils.Values;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static String linkPrivacy = "http://www.appstudio.example/privacy";

    public Toolbar toolbar;
    public SharedPreferences mSharedPreferences = null;

    // the same info screens as the earth buttons, in the same order
    public final int[] mButtonIds = {R.id.btn_system_info, R.id.btn_chipset_info, R.id.btn_battery_info,
            R.id.btn_device_info, R.id.btn_camera_info, R.id.btn_network_info, R.id.btn_wifi_info,
            R.id.btn_memory_info, R.id.btn_screen_info, R.id.btn_sensor_info};
    /**
     * Parallel to mButtonIds: onClick opens mScreens[i] for the button at index i, so both arrays
     * must keep the same length and order. A button id with no class at its index would throw
     * ArrayIndexOutOfBoundsException on click.
     */
    public final Class[] mScreens = {SystemInfoActivity.class, ChipsetInfoActivity.class, BatteryInfoActivity.class,
            DeviceInfoActivity.class, CameraInfoActivity.class, NetworkInfoActivity.class, WifiInfoActivity.class,
            MemoryInfoActivity.class, ScreenInfoActivity.class, SensorInfoActivity.class};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup the language based on stored settings
        String language = Locale.getDefault().getLanguage();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        language = mSharedPreferences.getString(Values.LANGUAGE, language);
        // Runs before setContentView, so whatever it changes is already in place when the layout
        // and the title string are loaded.
        SettingsUtil.setLanguage(this, language);

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        for (int i = 0; i < mButtonIds.length; i++)
            findViewById(mButtonIds[i]).setOnClickListener(this);
        findViewById(R.id.btn_3d).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Utils.clickSound(view);

        if (view.getId() == R.id.btn_3d) {
            switchTo3D();
            return;
        }

        // An id that matches neither the 3D button nor any entry does nothing.
        for (int i = 0; i < mButtonIds.length; i++) {
            if (view.getId() == mButtonIds[i]) {
                startActivity(new Intent(this, mScreens[i]));
                return;
            }
        }
    }

    private void switchTo3D() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // SplashActivity reads this key at the next launch to choose between the 3D dashboard and
        // this screen.
        editor.putBoolean("start_3d", true);
        editor.apply();

        startActivity(new Intent(this, Dashboard3DActivity.class));
        // Because this screen finishes, Back from the dashboard does not return to it.
        finish();
    }
}
