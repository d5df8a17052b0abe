/*
 * Turns display metrics and system settings into readable screen figures: brightness percentage,
 * density, refresh rate, pixel resolution, diagonal size and density bucket name. Each method
 * formats one value on its own.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.jaldalor.cpuinformation.R;

public class ScreenInfoUtil {

    public static String getScreenBrightness(Activity activity) {
        try {
            // brightness goes from 0 to 255
            int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // Integer division truncates: a setting of 128 gives 12800 / 255 = 50, shown as "50
            // %".
            return (brightness * 100 / 255) + " %";
        } catch (Settings.SettingNotFoundException e) {
            return activity.getString(R.string.unknow);
        }
    }

    public static String getScreenDensity(DisplayMetrics dm) {
        return dm.densityDpi + " dpi";
    }

    public static String getScreenRefreshRate(Activity activity) {
        // The rate is rounded to a whole number, so 59.94 shows as "60 Hz".
        return String.format("%.0f Hz", activity.getWindowManager().getDefaultDisplay().getRefreshRate());
    }

    public static String getScreenResolution(DisplayMetrics dm) {
        return dm.widthPixels + " x " + dm.heightPixels;
    }

    public static String getScreenSize(DisplayMetrics dm) {
        // Dividing pixels by dots per inch gives each side in inches. For example, 1080 px at 400
        // xdpi is 2.7 and 1920 px at 400 ydpi is 4.8, so the diagonal is about 5.5 inches.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return String.format("%.1f inches", Math.sqrt(width * width + height * height));
    }

    public static String getScreenTypeDensity(DisplayMetrics dm) {
        int dpi = dm.densityDpi;
        // Buckets are tested in ascending order of their upper bounds, and a density takes the
        // first one it does not exceed. For example, 420 dpi is above xhigh (320) and lands in
        // "xxhdpi"; anything above xxhigh falls through to "xxxhdpi".
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_TV) {
            return "tvdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

}
