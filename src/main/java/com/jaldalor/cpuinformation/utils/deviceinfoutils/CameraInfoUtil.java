/*
 * Opens a camera by index and formats what its parameters report: flash support and the largest
 * photo and video sizes as text. getCamera returns null instead of throwing when the permission is
 * missing or the open fails, so callers must check for null before reading parameters from the
 * camera.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import java.util.List;

public class CameraInfoUtil {

    public static Camera getCamera(Activity activity, int id) {
        // Without the granted CAMERA permission, no open is attempted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            // camera in use by another app or unavailable
            return null;
        }
    }

    public static boolean getFlashSupport(Camera.Parameters params) {
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null) {
            return false;
        }
        // Either a flash that fires with the shot or a continuous torch counts as flash support.
        return modes.contains(Camera.Parameters.FLASH_MODE_ON) || modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    // Largest size of the list as "w x h (n MP)"
    private static String getLargest(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return AndroidInfoUtil.unknown();
        }
        // An entry replaces the current best only when its area is strictly larger, so on a tie
        // the earlier size is kept.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            // The long products keep very large sizes from overflowing int during the comparison.
            if ((long) size.width * size.height > (long) best.width * best.height) {
                best = size;
            }
        }
        // For example, 4000 x 3000 gives 12000000 / 1000000.0 = 12.0, formatted as "4000 x 3000
        // (12.0 MP)".
        return best.width + " x " + best.height + String.format(" (%.1f MP)", best.width * best.height / 1000000.0f);
    }

    public static String getResolution(Camera.Parameters params) {
        return getLargest(params.getSupportedPictureSizes());
    }

    public static String getVideoResolution(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        if (sizes == null) {
            // no separate video sizes: video uses the preview sizes
            sizes = params.getSupportedPreviewSizes();
        }
        return getLargest(sizes);
    }

}
