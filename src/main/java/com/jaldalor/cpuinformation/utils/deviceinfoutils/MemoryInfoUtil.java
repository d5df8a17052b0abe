/*
 * Reports device RAM and storage sizes in bytes. RAM comes from ActivityManager.MemoryInfo, or
 * from /proc/meminfo on releases before API 16. Storage comes from StatFs block counts times block
 * size. The no-argument ROM methods pass the external storage directory to the path-based methods.
 * Caught failures leave the result at 0.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemoryInfoUtil {

    public static long getFreeExt(String sdcard) {
        long result = 0L;

        try {
            StatFs stat = new StatFs(sdcard);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The long getters exist from API 18. For example, 4096-byte blocks with 1000
                // available give 4,096,000 bytes.
                result = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                // The cast to long comes before the multiply, so large block counts do not
                // overflow int.
                result = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public static long getFreeRam(Activity mContext) {
        long result = 0L;

        try {
            ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills mi in place.
            mActivityManager.getMemoryInfo(mi);
            result = Math.abs(mi.availMem);
        } catch (Exception e) {
        }

        return result;
    }

    public static long getFreeRom() {
        return getFreeExt(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Only IllegalArgumentException is caught here, unlike getFreeExt, so other exceptions reach
     * the caller.
     */
    public static long getTotalExt(String sdcard) {
        long result = 0L;

        try {
            StatFs stat = new StatFs(sdcard);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = stat.getBlockSizeLong() * stat.getBlockCountLong();
            } else {
                // Casting first keeps the product in long arithmetic.
                result = (long) stat.getBlockCount() * stat.getBlockSize();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }


    public static long getTotalRam(Activity mContext) {
        long result = 0L;

        try {
            // totalMem exists only from API 16, so older releases read the kernel file instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                mActivityManager.getMemoryInfo(mi);
                result = mi.totalMem;
            } else {
                // First line of /proc/meminfo is "MemTotal: <kB> kB"
                BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
                // Token 1 is the kB count, and times 1024 gives bytes. For example, 2048000 kB
                // becomes 2,097,152,000.
                result = (long) Integer.valueOf(reader.readLine().split("\\s+")[1]) * 1024;
                reader.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static long getTotalRom() {
        return getTotalExt(Environment.getExternalStorageDirectory().getPath());
    }

}
