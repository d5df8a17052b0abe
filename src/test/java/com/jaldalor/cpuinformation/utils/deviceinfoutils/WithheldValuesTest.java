/*
 * Checks that the device-info helpers return the telephony values Robolectric's shadow supplies
 * while phone-state permission is granted, and "Unknown" for each once it is withdrawn. It then
 * checks that a camera is still counted without the camera permission, while getting it gives
 * null.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class WithheldValuesTest {

    @Test
    public void valuesAreUnknownWithoutPermission() {
        // getDevicePhonenumber receives only the activity, so its number must come from the same
        // telephony service whose shadow is configured below.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager stm = shadowOf(tm);
        stm.setImei("490154203237518");
        stm.setSimSerialNumber("89014103211118510720");
        stm.setSubscriberId("310260000000000");
        stm.setLine1Number("+15550100");

        assertEquals("490154203237518", DeviceInfoUtil.getDeviceIMEI(tm));
        assertEquals("89014103211118510720", NetworkInfoUtil.getSimSerial(a, tm));
        assertEquals("310260000000000", DeviceInfoUtil.getSubscriberID(a, tm));
        assertEquals("+15550100", DeviceInfoUtil.getDevicePhonenumber(a));

        // Only the permission flag changes and the stored values stay, so each "Unknown" below
        // comes from the helpers' permission handling, not from missing data.
        stm.setReadPhoneStatePermission(false);
        assertEquals("Unknown", DeviceInfoUtil.getDeviceIMEI(tm));
        assertEquals("Unknown", NetworkInfoUtil.getSimSerial(a, tm));
        assertEquals("Unknown", DeviceInfoUtil.getSubscriberID(a, tm));
        assertEquals("Unknown", DeviceInfoUtil.getDevicePhonenumber(a));

        // a camera is there, but no CAMERA permission
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertEquals(1, CameraInfoUtil.getNumberOfCameras());
        assertNull(CameraInfoUtil.getCamera(a, 0));
    }
}
