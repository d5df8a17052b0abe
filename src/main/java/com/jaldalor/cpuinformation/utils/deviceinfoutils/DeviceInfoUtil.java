/*
 * Static getters for the device screen, each returning display text: Build fields, the Android ID,
 * TelephonyManager identifiers, kernel version, root signs and uptime. Reads that need permissions
 * catch SecurityException. A null or empty result becomes unknown text, taken from the activity's
 * unknow string or from AndroidInfoUtil.unknown() depending on the getter.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jaldalor.cpuinformation.R;

import java.io.File;

public class DeviceInfoUtil {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/vendor/bin/su"};

    public static String getDeviceAndroidID(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            return activity.getString(R.string.unknow);
        }
        return id;
    }

    public static String getDeviceBoard() {
        return Build.BOARD;
    }

    public static String getDeviceDeviceSerial() {
        String serial = Build.SERIAL;
        try {
            // From Android 8.0, Build.getSerial replaces the Build.SERIAL value. Without the
            // permission it throws, and the catch sets null, so the older value is dropped as well
            // and unknown is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            }
        } catch (SecurityException e) {
            serial = null;
        }
        if (serial == null || serial.isEmpty() || serial.equals(Build.UNKNOWN)) {
            return AndroidInfoUtil.unknown();
        }
        return serial;
    }

    public static String getDeviceIMEI(TelephonyManager tm) {
        String imei = null;
        try {
            // Uses getImei from Android 8.0 and getDeviceId before it. A missing permission ends
            // up as unknown.
            imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
            imei = null;
        }
        if (imei == null || imei.isEmpty()) {
            return AndroidInfoUtil.unknown();
        }
        return imei;
    }

    public static String getDeviceKernel() {
        String kernel = System.getProperty("os.version");
        return kernel != null ? kernel : AndroidInfoUtil.unknown();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDevicePhonenumber(Activity activity) {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm.getLine1Number();
        } catch (SecurityException e) {
            number = null;
        }
        if (number == null || number.isEmpty()) {
            return activity.getString(R.string.unknow);
        }
        return number;
    }

    public static String getDeviceRoot(Activity activity) {
        // A build signed with test keys, or any of the su paths existing, marks the device as
        // rooted. The loop keeps checking after a hit, which cannot undo the result.
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                rooted = true;
            }
        }
        return activity.getString(rooted ? R.string.device_rooted : R.string.device_not_rooted);
    }

    public static String getDeviceUptime() {
        // elapsedRealtime counts from boot, including deep sleep. Example: 200000 s gives 2 days,
        // 55 % 24 = 7 h, 3333 % 60 = 33 min and 20 s, shown as "2d 07:33:20". Under a day, the
        // days part is left out.
        long seconds = SystemClock.elapsedRealtime() / 1000;
        long days = seconds / 86400;
        String time = String.format("%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
        return days > 0 ? days + "d " + time : time;
    }

    public static String getSubscriberID(Activity activity, TelephonyManager tm) {
        String id = null;
        try {
            id = tm.getSubscriberId();
        } catch (SecurityException e) {
            id = null;
        }
        if (id == null || id.isEmpty()) {
            return activity.getString(R.string.unknow);
        }
        return id;
    }

}
