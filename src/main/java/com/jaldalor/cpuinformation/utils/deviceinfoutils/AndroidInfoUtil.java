/*
 * Gathers Android release and build facts as display strings and falls back to an unknown text
 * when a value is missing. The release code name is looked up by SDK level in CODE_NAMES, and
 * getAndroidResource turns it into the base name of a JSON asset that getMainObj reads for
 * getAndroidName. Hidden system properties are read through reflection in getSystemProperty, which
 * returns null rather than throwing.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.os.Build;

import com.jaldalor.cpuinformation.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidInfoUtil {

    // Code names of the releases, from SDK 21 (Lollipop) on
    private static final int FIRST_SDK = 21;
    /**
     * Indexed by SDK_INT minus FIRST_SDK, so SDK 21 maps to index 0 and SDK 36 to the sixteenth
     * entry; a name is repeated where releases share it.
     */
    private static final String[] CODE_NAMES = {
            "Lollipop", "Lollipop", "Marshmallow", "Nougat", "Nougat", "Oreo", "Oreo", "Pie",
            "Quince Tart", "Red Velvet Cake", "Snow Cone", "Snow Cone v2", "Tiramisu",
            "Upside Down Cake", "Vanilla Ice Cream", "Baklava"};

    static String unknown() {
        // Uses the platform's own unknownName string rather than the app's, and BatteryInfoUtil
        // uses it too.
        return Resources.getSystem().getString(android.R.string.unknownName);
    }

    private static String getSystemProperty(String key) {
        try {
            // android.os.SystemProperties is hidden, so its get(String) is called by reflection; a
            // missing class or method, an empty value or any thrown exception each give null.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class).invoke(null, key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAndroidBootLeader() {
        return Build.BOOTLOADER.equals(Build.UNKNOWN) ? unknown() : Build.BOOTLOADER;
    }

    public static String getAndroidBuildID() {
        return Build.ID;
    }

    public static String getAndroidBuildTinme() {
        if (Build.TIME <= 0) {
            // ro.build.date.utc not set
            return unknown();
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(Build.TIME));
    }

    public static String getAndroidCodeName() {
        int index = Build.VERSION.SDK_INT - FIRST_SDK;
        // SDK levels below 21 or past the end of the table fall back to Build.VERSION.CODENAME.
        if (index >= 0 && index < CODE_NAMES.length) {
            return CODE_NAMES[index];
        }
        return Build.VERSION.CODENAME;
    }

    public static String getAndroidFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getAndroidName(Activity activity) {
        JSONObject mainObj = getMainObj(activity, getAndroidResource() + ".json");
        if (mainObj == null) {
            return activity.getString(R.string.unknow);
        }
        return mainObj.optString("name", activity.getString(R.string.unknow));
    }

    public static String getAndroidOpenGLES(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // An undefined reqGlEsVersion gives the app's unknown text; otherwise getGlEsVersion
        // formats the version.
        if (info.reqGlEsVersion != ConfigurationInfo.GL_ES_VERSION_UNDEFINED) {
            return info.getGlEsVersion();
        }
        return activity.getString(R.string.unknow);
    }

    public static String getAndroidOpenGLVersion() {
        // ro.opengles.version holds the version as (major << 16) | minor
        String value = getSystemProperty("ro.opengles.version");
        try {
            // For example, 196610 gives 196610 >> 16 = 3 and 196610 & 0xffff = 2, so 3.2; a null
            // or non-numeric property makes parseInt throw NumberFormatException and yields
            // unknown.
            int version = Integer.parseInt(value);
            return (version >> 16) + "." + (version & 0xffff);
        } catch (NumberFormatException e) {
            return unknown();
        }
    }

    public static String getAndroidRILVersion() {
        String value = getSystemProperty("gsm.version.ril-impl");
        return value != null ? value : unknown();
    }

    public static String getAndroidResource() {
        // Locale.US keeps the lowercasing independent of the device language; SDK 34 gives Upside
        // Down Cake, hence android_upside_down_cake.
        return "android_" + getAndroidCodeName().toLowerCase(Locale.US).replace(' ', '_');
    }

    public static String getAndroidSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getAndroidVersionCode() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVersionName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static JSONObject getMainObj(Activity activity, String fileName) {
        try {
            InputStream is = activity.getAssets().open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies the asset in 1024-byte chunks until read returns -1, then decodes the whole
            // buffer as UTF-8 JSON; a missing asset or invalid JSON yields null.
            while ((n = is.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
            is.close();
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int parseAndroidInfoIcon(Activity activity, JSONObject mainObj) {
        String icon = mainObj.optString("icon");
        // optString gives an empty name when icon is absent, and getIdentifier then returns 0,
        // meaning no drawable; mainObj must not be null.
        return activity.getResources().getIdentifier(icon, "drawable", activity.getPackageName());
    }

}
