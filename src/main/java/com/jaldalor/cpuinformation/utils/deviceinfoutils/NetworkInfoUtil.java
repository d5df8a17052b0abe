/*
 * Reads the radio firmware version and the SIM serial number. When either is null or empty, or the
 * serial read is refused, it returns the app's unknown-value string instead.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jaldalor.cpuinformation.R;

public class NetworkInfoUtil {

    public static String getNetworkBaseband(Activity activity) {
        String baseband = Build.getRadioVersion();
        if (baseband == null || baseband.isEmpty()) {
            return activity.getString(R.string.unknow);
        }
        return baseband;
    }

    public static String getSimSerial(Activity activity, TelephonyManager tm) {
        String serial = null;
        try {
            serial = tm.getSimSerialNumber();
        } catch (SecurityException e) {
            serial = null;
        }
        if (serial == null || serial.isEmpty()) {
            return activity.getString(R.string.unknow);
        }
        return serial;
    }

}
