/*
 * Opens each info screen the way the 3D dashboard does, then checks that its rows show values from
 * the Robolectric shadows or the host JVM. setUp grants the phone-state and camera permissions and
 * creates the dashboard. open() lets the dashboard record the intent for a button, checks the
 * intent's target class and builds that screen from it. line() and value() then find rows by their
 * label text. Device state that a screen reads, such as sticky battery broadcasts, memory info,
 * cameras or sensors, is set before open(), because setup() runs the screen's whole start-up at
 * once.
 */
package com.jaldalor.cpuinformation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.AndroidInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.CPUInfoUtil;
import com.mivoro.IMEIDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private Application app;
    private Dashboard3DActivity dash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Only create() runs on the dashboard; each screen under test is built separately from the
        // intent the dashboard records.
        dash = Robolectric.buildActivity(Dashboard3DActivity.class).create().get();
    }

    // as an earth button opens a screen: switchTo records the intent, which then starts the screen
    private <T extends BaseInfoActivity> T open(int button, Class<T> cls) {
        dash.switchTo(button);
        Intent intent = shadowOf(dash).getNextStartedActivity();
        // Fails early if a button leads to the wrong screen, before any row is looked up.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // Every screen must set a non-empty action-bar title.
        assertTrue(a.getSupportActionBar().getTitle().length() > 0);
        return a;
    }

    private static View line(BaseInfoActivity a, String label) {
        for (int i = 0; i < a.mLines.getChildCount(); ++i) {
            View v = a.mLines.getChildAt(i);
            TextView l = v.findViewById(R.id.tv_label);
            // Rows without a tv_label view are skipped, and contentEquals compares the
            // CharSequence text directly; the first matching row wins.
            if (l != null && label.contentEquals(l.getText()))
                return v;
        }
        // A missing row fails the test and names the label, so a bare line() call also asserts
        // that the row exists.
        throw new AssertionError("no line " + label);
    }

    private static String value(BaseInfoActivity a, String label) {
        return ((TextView) line(a, label).findViewById(R.id.tv_value)).getText().toString();
    }

    private static String value(BaseInfoActivity a, int label) {
        // Resolves the label resource in the screen's own context, then matches it as a plain
        // string.
        return value(a, a.getString(label));
    }

    @Test
    public void systemScreenShowsAndroidValues() {
        SystemInfoActivity a = open(R.drawable.system_info, SystemInfoActivity.class);
        assertEquals("" + Build.VERSION.SDK_INT, value(a, R.string.android_sdk_version));
        assertEquals(Build.FINGERPRINT, value(a, R.string.android_build_fingerprint));
        // Only the start is compared, so the row may add more text after the VM name.
        assertTrue(value(a, R.string.jvm_java_vm).startsWith(System.getProperty("java.vm.name")));
    }

    @Test
    public void chipsetScreenShowsCpuCoresUseAndGpu() throws Exception {
        ChipsetInfoActivity a = open(R.drawable.chipset_info, ChipsetInfoActivity.class);
        // The core count must equal what a separate CPUInfoUtil computes for the same screen.
        assertEquals(new CPUInfoUtil(a).getCPUCores(), value(a, R.string.cpu_cores));

        // one use line per cpu line of /proc/stat, filled after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChipsetInfoActivity.REFRESH_MS));
        // Reads /proc/stat from the host that runs the test. The loop stops at the first line that
        // does not start with "cpu". Each line's first token, such as "cpu" or "cpu0", is the row
        // label, and the value must look like "12.5 %" or "12,5 %", depending on the locale's
        // decimal separator.
        BufferedReader r = new BufferedReader(new FileReader("/proc/stat"));
        for (String s; (s = r.readLine()) != null && s.startsWith("cpu"); )
            assertTrue(value(a, s.split(" ")[0]).matches("\\d+[.,]\\d %"));
        r.close();

        // the device's GL thread: the renderer reads and broadcasts the GL strings
        assertEquals("N/A", value(a, R.string.gpu_renderer));
        // No real GL context exists here, so the renderer's strings come out as unknown; idling
        // delivers their broadcast to the screen.
        a.mGPUSurface.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.unknow), value(a, R.string.gpu_renderer));
        assertEquals(a.getString(R.string.unknow), value(a, R.string.gpu_vendor));
    }

    @Test
    public void batteryScreenShowsStickyBatteryValues() {
        // The broadcast is sticky, so the screen still finds it even though it is sent before the
        // screen opens.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly")
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3987)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        BatteryInfoActivity a = open(R.drawable.battery_info, BatteryInfoActivity.class);
        assertEquals("Li-poly", value(a, R.string.battery_technology));
        // The voltage extra is shown as it is, with a unit: 3987 becomes "3987 mV".
        assertEquals("3987 mV", value(a, R.string.battery_voltage));
    }

    @Test
    public void cameraScreenShowsEachCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Adds one camera, id 0, facing front.
        ShadowCamera.addCameraInfo(0, info);
        CameraInfoActivity a = open(R.drawable.camera_info, CameraInfoActivity.class);
        assertEquals("1", value(a, R.string.camera_count));
        // Camera headers are numbered from 1, so the only front camera reads as the front label
        // plus " ( 1 )".
        line(a, a.getString(R.string.camera_type_front) + " ( 1 )");
        // Only presence is checked, since the resolution comes from the shadow camera's defaults.
        assertFalse(value(a, R.string.camera_resolution).isEmpty());
    }

    @Test
    public void networkScreenShowsSimSerialAndBaseband() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8944100000000000001");
        NetworkInfoActivity a = open(R.drawable.network_info, NetworkInfoActivity.class);
        assertEquals("8944100000000000001", value(a, R.string.network_sim_serial));
        // No baseband is set on the shadows, so the row falls back to the unknown text.
        assertEquals(a.getString(R.string.unknow), value(a, R.string.network_base_band));
        // Only the IP row's existence is checked, because its value depends on the host.
        line(a, a.getString(R.string.wifi_ip_address));
    }

    @Test
    public void memoryScreenShowsRamUse() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB free gives used = (4 − 1) / 4 = 75.0 %, formatted with the default
        // locale.
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        MemoryInfoActivity a = open(R.drawable.memory_info, MemoryInfoActivity.class);
        assertEquals(String.format("%.1f %%", 75.0f), value(a, R.string.memory_used));
        // The ROM row's label is shown upper-cased, so the lookup upper-cases the resource text
        // too.
        line(a, a.getString(R.string.memory_rom).toUpperCase());
    }

    @Test
    public void screenScreenShowsResolution() {
        ScreenInfoActivity a = open(R.drawable.screen_info, ScreenInfoActivity.class);
        int w = a.getResources().getDisplayMetrics().widthPixels;
        // Only the width is checked; the height and the rest of the format are left free.
        assertTrue(value(a, R.string.screen_resolution).contains("" + w));
    }

    @Test
    public void sensorScreenListsSensors() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        SensorInfoActivity a = open(R.drawable.sensor_info, SensorInfoActivity.class);
        // The count covers every sensor in the shadow's list, not only the gyroscope added here.
        assertEquals("" + sm.getSensorList(Sensor.TYPE_ALL).size(), value(a, R.string.sensor_count));
        // value() returns the first type row, which is expected to belong to the added gyroscope.
        assertEquals(Sensor.STRING_TYPE_GYROSCOPE, value(a, R.string.sensor_type));
    }

    // a tap on the IMEI line opens the dialog once the lookup is done
    private IMEIDialog tapIMEI(String imei) throws Exception {
        // Set before the screen opens, so its IMEI row carries this number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(imei);
        DeviceInfoActivity a = open(R.drawable.device_info, DeviceInfoActivity.class);
        line(a, a.getString(R.string.device_imei)).performClick();
        // The lookup runs on its own thread. Joining it for up to 60 s, then idling, runs whatever
        // it left queued on the main thread, so the dialog is showing.
        a.mDownloadIMEI.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
        IMEIDialog d = a.mIMEIDialog;
        assertTrue(d.mDialog.isShowing());
        // the free build shows the upgrade panel instead of the lookup
        assertEquals(View.VISIBLE, d.mDialog.findViewById(R.id.ll_upgrade).getVisibility());
        return d;
    }

    private static String text(IMEIDialog d, int id) {
        return ((TextView) d.mDialog.findViewById(id)).getText().toString();
    }

    @Test
    public void imeiDialogSplitsAndChecksTheImei() throws Exception {
        // Worked split: 490154203237518 reads as 49 | 015420 | 323751 | 8. The Luhn digit sum of
        // the first 14 digits is 52, so 8 is the correct check digit.
        IMEIDialog d = tapIMEI("490154203237518");
        assertEquals("49", text(d, R.id.tv_reporting_body));
        assertEquals("015420", text(d, R.id.tv_remainder_of_tac));
        assertEquals("323751", text(d, R.id.tv_modem_snr));
        assertEquals("8", text(d, R.id.tv_luhn_check));
        assertTrue(d.mValid);

        // The same number with its last digit changed to 9 still shows its parts, but fails the
        // check.
        d = tapIMEI("490154203237519");
        assertEquals("9", text(d, R.id.tv_luhn_check));
        assertFalse(d.mValid);
    }
}
