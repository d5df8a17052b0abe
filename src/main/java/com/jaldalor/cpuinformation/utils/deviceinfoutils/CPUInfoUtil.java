/*
 * Collects processor facts for display. /proc/cpuinfo is read once in the constructor; clock
 * range, governor, core count and load average are read from sysfs and proc files on every call.
 * Bitness, ABIs, heap size and the model fallback come from Build and Runtime. File reads swallow
 * every exception and yield an empty list or null, so each getter reaches a fallback, usually the
 * activity's unknow string, instead of throwing.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class CPUInfoUtil {

    private static final String CPU_DIR = "/sys/devices/system/cpu/";

    public Activity mActivity;
    public List<String> mCpuInfo;

    public CPUInfoUtil(Activity activity) {
        mActivity = activity;
        // Snapshot taken once: getCpuInfoValue only searches these lines, so cpuinfo values never
        // refresh while this object lives.
        mCpuInfo = readLines("/proc/cpuinfo");
    }

    /**
     * Any exception, such as a missing or unreadable file, ends reading and returns the lines
     * gathered so far, possibly none.
     */
    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (Exception e) {
        }
        return lines;
    }

    private static String readFirstLine(String path) {
        List<String> lines = readLines(path);
        return lines.isEmpty() ? null : lines.get(0).trim();
    }

    // Value of the first "key : value" line of /proc/cpuinfo, or null
    private String getCpuInfoValue(String key) {
        for (String line : mCpuInfo) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines that begin with a colon. Keys are compared after trimming, so
            // "cpu MHz    : 1800.000" matches "cpu MHz". Empty values are passed over, so a later
            // line with the same key can answer.
            if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                String value = line.substring(colon + 1).trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    private int getCoreCount() {
        int count = 0;
        File[] files = new File(CPU_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                // Counts entries such as cpu0 or cpu7 but not cpufreq or cpuidle. When none are
                // listed, the JVM's processor count is used instead.
                if (file.getName().matches("cpu[0-9]+")) {
                    count++;
                }
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    public String getCPUBits() {
        String arch = System.getProperty("os.arch");
        boolean is64 = Build.SUPPORTED_64_BIT_ABIS.length > 0 || (arch != null && arch.contains("64"));
        return is64 ? "64-bit" : "32-bit";
    }

    public String getCPUClockSpeed() {
        long min = Long.MAX_VALUE;
        long max = 0;
        // Assumes cores are named cpu0 to cpuN-1, and getCoreCount lists the directory again on
        // each pass. A core whose files are missing or non-numeric is skipped.
        for (int i = 0; i < getCoreCount(); i++) {
            String lo = readFirstLine(CPU_DIR + "cpu" + i + "/cpufreq/cpuinfo_min_freq");
            String hi = readFirstLine(CPU_DIR + "cpu" + i + "/cpufreq/cpuinfo_max_freq");
            try {
                if (lo != null) {
                    min = Math.min(min, Long.parseLong(lo));
                }
                if (hi != null) {
                    max = Math.max(max, Long.parseLong(hi));
                }
            } catch (NumberFormatException e) {
            }
        }
        // Example: a minimum of 300000 and a maximum of 2841600 give "300 MHz - 2841 MHz", because
        // integer division drops the fraction. With no readable minimum, only the maximum is
        // shown.
        if (max > 0) {
            // cpufreq values are in kHz
            return (min < Long.MAX_VALUE ? (min / 1000) + " MHz - " : "") + (max / 1000) + " MHz";
        }
        String mhz = getCpuInfoValue("cpu MHz");
        if (mhz != null) {
            try {
                // "1800.000" becomes "1800 MHz"; an unparsable value falls through to the unknow
                // string.
                return String.format("%.0f MHz", Float.parseFloat(mhz));
            } catch (NumberFormatException e) {
            }
        }
        return mActivity.getString(R.string.unknow);
    }

    public String getCPUCores() {
        return String.valueOf(getCoreCount());
    }

    public String getCPUGovernor() {
        String governor = readFirstLine(CPU_DIR + "cpu0/cpufreq/scaling_governor");
        return governor != null ? governor : mActivity.getString(R.string.unknow);
    }

    public String getCPUInstructionSet() {
        return TextUtils.join(", ", Build.SUPPORTED_ABIS);
    }

    public String getCPUJavaHeap() {
        return StorageUtil.convertStorage(Runtime.getRuntime().maxMemory());
    }

    public String getCPULoadAverage() {
        String loadavg = readFirstLine("/proc/loadavg");
        if (loadavg == null) {
            return mActivity.getString(R.string.unknow);
        }
        String[] parts = loadavg.split("\\s+");
        if (parts.length < 3) {
            return mActivity.getString(R.string.unknow);
        }
        // /proc/loadavg starts with the 1, 5 and 15 minute averages, so "0.52 0.58 0.59 1/123
        // 4567" yields "0.52 0.58 0.59".
        return parts[0] + " " + parts[1] + " " + parts[2];
    }

    public String getCPUModel() {
        // The first key with a non-empty value wins, in this order. Before falling back to
        // Build.HARDWARE, Android 12 and later supply the chip maker and model unless these are
        // unknown.
        String[] keys = {"Hardware", "model name", "Processor"};
        for (String key : keys) {
            String value = getCpuInfoValue(key);
            if (value != null) {
                return value;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.SOC_MODEL.equals(Build.UNKNOWN)) {
            return Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        }
        return Build.HARDWARE;
    }

}
