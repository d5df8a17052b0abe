/*
 * Turns battery data into display strings: capacity comes from the hidden PowerProfile through
 * reflection, the rest from a battery-changed intent. Each reader accepts a null intent and falls
 * back to an unknown text. Capacity, health and status use the app's unknown string, while
 * technology and voltage use the platform's.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.jaldalor.cpuinformation.R;

public class BatteryInfoUtil {

    public static String getBatteryCapacity(Activity activity) {
        try {
            // the design capacity is held by the hidden PowerProfile (power_profile.xml of the device)
            Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = powerProfile.getConstructor(Context.class).newInstance(activity);
            // getAveragePower returns a double that is unboxed here, and a failure anywhere in the
            // reflection lands in the catch and gives the unknown text.
            double capacity = (Double) powerProfile.getMethod("getAveragePower", String.class).invoke(profile, "battery.capacity");
            if (capacity > 0) {
                // No decimals are shown, so 3000.0 becomes 3000 mAh; a zero or negative capacity
                // is treated as unknown.
                return String.format("%.0f mAh", capacity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity.getString(R.string.unknow);
    }

    public static String getBatteryHealth(Intent intent, Activity activity) {
        // A null intent or a missing extra gives 0, which matches no case and shows unknown, as
        // does BATTERY_HEALTH_UNKNOWN.
        int health = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0) : 0;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return activity.getString(R.string.battery_health_good);
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return activity.getString(R.string.battery_health_overheat);
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return activity.getString(R.string.battery_health_dead);
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return activity.getString(R.string.battery_health_over_voltage);
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return activity.getString(R.string.battery_health_failure);
            case BatteryManager.BATTERY_HEALTH_COLD:
                return activity.getString(R.string.battery_health_cold);
            default:
                return activity.getString(R.string.unknow);
        }
    }

    public static String getBatteryStatus(Intent intent, Activity activity) {
        // Same fallback as health: 0 from a null intent or a missing extra, and
        // BATTERY_STATUS_UNKNOWN, both show unknown.
        int status = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) : 0;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return activity.getString(R.string.battery_status_charging);
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return activity.getString(R.string.battery_status_discharging);
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return activity.getString(R.string.battery_status_not_charging);
            case BatteryManager.BATTERY_STATUS_FULL:
                return activity.getString(R.string.battery_status_full);
            default:
                return activity.getString(R.string.unknow);
        }
    }

    public static String getBatteryTechnology(Intent intent) {
        String technology = intent != null ? intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) : null;
        // An empty technology string counts as missing.
        if (technology == null || technology.isEmpty()) {
            return AndroidInfoUtil.unknown();
        }
        return technology;
    }

    public static String getBatteryVoltage(Intent intent) {
        // EXTRA_VOLTAGE is in millivolts, so 4200 becomes 4200 mV; 0 from a null intent or a
        // missing extra shows unknown.
        int voltage = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) : 0;
        if (voltage <= 0) {
            return AndroidInfoUtil.unknown();
        }
        return voltage + " mV";
    }

}
