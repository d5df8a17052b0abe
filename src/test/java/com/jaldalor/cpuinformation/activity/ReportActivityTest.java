package com.jaldalor.cpuinformation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.WifiInfoUtil;
import com.jaldalor.cpuinformation.utils.gpuutils.GPUOpenGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private ReportActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    private String html(ReportActivity a) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) a.findViewById(R.id.wv_report)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    // the share action, the dialog's switches and OK; returns the sent text (null when nothing was sent)
    private String share(ReportActivity a, boolean secrets, boolean pdf) {
        shadowOf(a).clickMenuItem(R.id.action_share);
        Dialog d = ShadowDialog.getLatestDialog();
        ((Switch) d.findViewById(R.id.switch_secrets)).setChecked(secrets);
        ((Switch) d.findViewById(R.id.switch_as_pdf)).setChecked(pdf);
        d.findViewById(R.id.btn_okay).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void reportOfThisHostAfterTheOpenGLBroadcast() {
        ReportActivity a = start();
        assertEquals(Build.MODEL + "\nAndroid Vanilla Ice Cream ( " + Build.VERSION.RELEASE + " )",
                ((TextView) a.findViewById(R.id.tv_android)).getText().toString());
        ImageView icon = a.findViewById(R.id.iv_icon);
        assertEquals(R.drawable.android_vanilla_ice_cream, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(html(a));

        // stand in for the GL thread: the surface in the layout creates its GL context
        ViewGroup row = (ViewGroup) icon.getParent();
        GPUOpenGLSurface surface = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof GPUOpenGLSurface) {
                surface = (GPUOpenGLSurface) row.getChildAt(i);
            }
        }
        surface.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        String report = html(a);
        assertNotNull(report);
        int[] parts = {R.string.device_info, R.string.android_info, R.string.processor, R.string.display_info,
                R.string.graphics_info, R.string.memory_ram, R.string.memory_rom, R.string.camera_info,
                R.string.battery_info, R.string.network};
        for (int part : parts) {
            assertTrue(report.contains("<u>" + a.getString(part).toUpperCase() + "</u>"));
        }
        assertTrue(report.contains("Model : </b> " + Build.MODEL + " ( " + Build.BOARD + " )"));
        assertTrue(report.contains("Release : </b> Vanilla Ice Cream ( " + Build.VERSION.RELEASE + " )"));
        assertTrue(report.contains("Kernel : </b> " + System.getProperty("os.version") + "<br>"));
        assertTrue(report.contains("Instruction set : </b> " + TextUtils.join(", ", Build.SUPPORTED_ABIS) + "<br>"));
        assertTrue(report.contains("Java VM : </b> " + System.getProperty("java.vm.name")));
        assertTrue(report.contains("Renderer : </b> Unknown<br><b>Vendor : </b> Unknown<br><b>OpenGL ES"));
        assertTrue(report.contains("Number of cameras : </b> 0<br>"));
        assertTrue(report.contains("MAC address : </b> " + WifiInfoUtil.getMacAddr() + "<br>"));
    }

    @Test
    public void shareIsRefusedUntilReadyThenSendsTextWithOrWithoutPrivateValues() {
        ReportActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_share);
        assertEquals("Report not complete yet. Try again in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // no GL strings: the report is built after 5 s without them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(html(a).contains("Renderer : </b> N/A"));

        String mac = WifiInfoUtil.getMacAddr();
        String[] dns = WifiInfoUtil.getDNSAddress(a);
        String masked = share(a, false, false);
        assertTrue(masked.contains("X.X.X.X") && masked.contains("AA:BB:CC:DD:EE:FF"));
        assertFalse(masked.contains("IMEI") || masked.contains(mac));
        for (String server : dns) {
            assertFalse(masked.contains(server));
        }
        // the full report is back on screen
        assertTrue(html(a).contains("IMEI : </b>") && html(a).contains(mac));

        String full = share(a, true, false);
        assertTrue(full.contains("IMEI") && full.contains(mac) && !full.contains("X.X.X.X"));
        for (String server : dns) {
            assertTrue(full.contains(server));
        }
    }
}
