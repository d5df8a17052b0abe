/*
 * Formats byte counts and collects paths of external storage volumes. getExternalPaths merges two
 * sources. getSdCardPaths starts from the app's external cache directories, where index 0 is the
 * primary volume, and can reduce each to its volume root through getRootOfInnerSdCardFolder.
 * getExternalMounts parses the output of the mount command. Nothing removes a path that both
 * sources report.
 */
package com.jaldalor.cpuinformation.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class StorageUtil {

    /**
     * Uses 1024-based units. GB always shows one decimal, while MB and KB drop decimals above 100:
     * 1536 gives "1.5 KB" and 150 × 1048576 gives "150 MB". String.format uses the default locale,
     * so the decimal separator can differ.
     */
    public static String convertStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else return String.format("%d B", size);
    }

    /**
     * Keeps only lines that lack asec, mention block, and match a vold mount of a listed file
     * system with rw. Each absolute path in such a line that does not contain vold is added if
     * readable; otherwise its app-specific data folder is tried. A failing command leaves the
     * output empty, so an empty set is returned.
     */
    public static HashSet<String> getExternalMounts(@NonNull Context context) {
        final HashSet<String> out = new HashSet<>();
        String mountOutput = "";

        try {
            final Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1)
                mountOutput = mountOutput.concat(new String(buffer, 0, read));
            is.close();
            process.waitFor();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        String[] lines = mountOutput.split("\n");
        for (String line : lines) {
            if (!line.toLowerCase(Locale.US).contains("asec"))
                if (line.toLowerCase().contains("block"))
                    if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                        for (String part : line.split(" "))
                            if (part.startsWith("/"))
                                if (!part.toLowerCase(Locale.US).contains("vold")) {
                                    // Let's check for external sd card path
                                    if (!new File(part).canRead()) {
                                        part = part + "/Android/data/com.jaldalor.cpuinformation/";
                                        if (!new File(part).canRead()) {
                                            continue;
                                        }
                                    }
                                    out.add(part);
                                }
                    }
        }
        return out;
    }

    public static List<String> getExternalPaths(@NonNull Context context) {
        List<String> pathList = StorageUtil.getSdCardPaths(context, true, true);
        if (pathList == null)
            pathList = new ArrayList<>();
        for (final String path : StorageUtil.getExternalMounts(context))
            pathList.add(path);
        return pathList;
    }

    /**
     * Climbs parent folders while their total space equals the file's, which keeps the walk on one
     * volume. It then returns the highest readable folder, or the highest folder reached if none
     * can be read. For example, a cache folder inside a card climbs until the parent whose total
     * space differs.
     */
    @Nullable
    public static String getRootOfInnerSdCardFolder(File file) {
        if (file == null)
            return null;
        final long totalSpace = file.getTotalSpace();
        List<File> files = new ArrayList<>();
        while (true) {
            files.add(file);
            File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                break;
            file = parentFile;
        }

        for (int i = files.size() - 1; i >= 0; --i)
            if (files.get(i).canRead())
                return files.get(i).getAbsolutePath();

        return file.getAbsolutePath();
    }

    /**
     * Returns null rather than an empty list. getExternalCacheDirs entries can be null for
     * unavailable volumes, and those are skipped. Entries after index 0 are added only when
     * mounted.
     */
    @Nullable
    public static List<String> getSdCardPaths(@NonNull Context context, boolean includePrimaryExternalStorage, boolean getOnlyRoot) {
        File[] files = ContextCompat.getExternalCacheDirs(context);
        if (files == null || files.length == 0)
            return null;
        if (files.length == 1) {
            if (files[0] == null)
                return null;

            String storageState = EnvironmentCompat.getStorageState(files[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState))
                return null;

            // With a single emulated volume and the primary excluded, the result is null.
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (Environment.isExternalStorageEmulated())
                    return null;
            }
        }

        List<String> result = new ArrayList<>();
        // A lone entry is added even when the primary is excluded, because it already passed the
        // mounted and not-emulated checks above.
        if (includePrimaryExternalStorage || files.length == 1) {
            String resultPath;

            if (getOnlyRoot) {
                resultPath = getRootOfInnerSdCardFolder(files[0]);
            } else {
                resultPath = files[0].getAbsolutePath();
            }

            if (resultPath != null) {
                result.add(resultPath);
            }
        }

        for (int i = 1; i < files.length; ++i) {
            if (files[i] == null)
                continue;
            String storageState = EnvironmentCompat.getStorageState(files[i]);
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                String resultPath;

                if (getOnlyRoot) {
                    resultPath = getRootOfInnerSdCardFolder(files[i]);
                } else {
                    resultPath = files[i].getAbsolutePath();
                }

                if (resultPath != null) {
                    result.add(resultPath);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }
}
