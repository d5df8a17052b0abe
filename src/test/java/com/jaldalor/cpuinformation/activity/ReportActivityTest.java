/*
 * Tests the device report screen. The screen builds an HTML report into a WebView once OpenGL
 * strings arrive by local broadcast, or after a timeout without them. It can share the report as
 * text or print it as a PDF. PrintService shadows the platform print manager, so printing just
 * records the job name. start() keeps the controller so a test can later end the screen's
 * lifecycle. html() reads the last HTML loaded into the report view, and share() drives the share
 * dialog and returns the sent text.
 */
package com.jaldalor.cpuinformation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.WifiInfoUtil;
import com.jaldalor.cpuinformation.utils.gpuutils.GPUOpenGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    // stands in for the device's print service: takes the job and answers with a PrintJob
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Name of the last print job; it stays null until print() is called, which the PDF test
         * checks before the page loads.
         */
        static String jobName;
        /**
         * One info object backs the created job and answers every getPrintJobInfo query.
         */
        static PrintJobInfo info = new PrintJobInfo();
        @RealObject
        PrintManager manager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            // PrintJob has no public constructor, so the hidden one is called with the shared info
            // and the real manager.
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info),
                    ClassParameter.from(PrintManager.class, manager));
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            return info;
        }
    }

    private ActivityController<ReportActivity> controller;

    private ReportActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
        // The controller is kept so that a test can pause, stop and destroy this same screen
        // later.
        controller = Robolectric.buildActivity(ReportActivity.class, intent).setup();
        return controller.get();
    }

    private String html(ReportActivity a) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) a.findViewById(R.id.wv_report)).getLastLoadDataWithBaseURL();
        // Null until the screen has loaded any HTML, which is how the tests tell that the report
        // is not built yet.
        return data == null ? null : data.data;
    }

    // the share action, the dialog's switches and OK; returns the sent text (null when nothing was sent)
    private String share(ReportActivity a, boolean secrets, boolean pdf) {
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The share dialog is the newest one shown; both switches are set on every call, whatever
        // state they start in.
        Dialog d = ShadowDialog.getLatestDialog();
        ((Switch) d.findViewById(R.id.switch_secrets)).setChecked(secrets);
        ((Switch) d.findViewById(R.id.switch_as_pdf)).setChecked(pdf);
        d.findViewById(R.id.btn_okay).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // No chooser means no text was sent, as on the PDF path, which prints instead.
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent's text is the
        // report.
        return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void reportOfThisHostAfterTheOpenGLBroadcast() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back camera, id 0, and the camera permission granted before the screen starts.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // Sticky, so the report finds these battery values when it is built.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        ReportActivity a = start();
        // The header joins the model with the release name and version, and the icon below must be
        // the matching drawable.
        assertEquals(Build.MODEL + "\nAndroid Vanilla Ice Cream ( " + Build.VERSION.RELEASE + " )",
                ((TextView) a.findViewById(R.id.tv_android)).getText().toString());
        ImageView icon = a.findViewById(R.id.iv_icon);
        assertEquals(R.drawable.android_vanilla_ice_cream, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Before any GL strings arrive, no report has been loaded.
        assertNull(html(a));

        // stand in for the GL thread: the surface in the layout creates its GL context
        ViewGroup row = (ViewGroup) icon.getParent();
        // The GL surface sits in the same row as the icon; if there were several, the loop would
        // keep the last one.
        GPUOpenGLSurface surface = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof GPUOpenGLSurface) {
                surface = (GPUOpenGLSurface) row.getChildAt(i);
            }
        }
        // Without a real GL context the renderer's strings come out as "Unknown"; idling delivers
        // their broadcast, and after that the report is built.
        surface.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        String report = html(a);
        assertNotNull(report);
        // Each section header appears in the report underlined and upper-cased.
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
        // 800 x 600 is 480,000 pixels, shown rounded to one decimal as 0.5 MP.
        assertTrue(report.contains("Back camera ( 1 )</u></b></h2><b>Resolution : </b> 800 x 600 (0.5 MP)<br>"));
        assertTrue(report.contains("Voltage : </b> 4100 mV<br><b>Health : </b> Good<br><b>Status : </b> Charging<br><b>Technology : </b> Li-ion"));
        // The MAC row uses the same WifiInfoUtil value that the share test expects to be masked.
        assertTrue(report.contains("MAC address : </b> " + WifiInfoUtil.getMacAddr() + "<br>"));
    }

    @Test
    @Config(shadows = PrintService.class)
    public void shareIsRefusedUntilReadyThenSendsTextOrPdf() throws Exception {
        ReportActivity a = start();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        // A DNS server is set on the active network, so the full report can be checked for it and
        // the masked one for its absence.
        lp.setDnsServers(Collections.singletonList(InetAddress.getByAddress(new byte[]{9, 9, 9, 9})));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // Sharing before the report exists only shows a toast; no dialog opens.
        shadowOf(a).clickMenuItem(R.id.action_share);
        assertEquals("Report not complete yet. Try again in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // no GL strings: the report is built after 5 s without them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of main-looper time without a GL broadcast build the report with N/A for
        // the renderer.
        assertTrue(html(a).contains("Renderer : </b> N/A"));

        String mac = WifiInfoUtil.getMacAddr();
        // Without secrets, IP addresses read X.X.X.X and the MAC reads AA:BB:CC:DD:EE:FF, while
        // the IMEI, the real MAC and the DNS server are left out.
        String masked = share(a, false, false);
        assertTrue(masked.contains("X.X.X.X") && masked.contains("AA:BB:CC:DD:EE:FF"));
        assertFalse(masked.contains("IMEI") || masked.contains(mac) || masked.contains("9.9.9.9"));
        // the full report is back on screen
        assertTrue(html(a).contains("IMEI : </b>") && html(a).contains(mac));

        String full = share(a, true, false);
        // With secrets on, the text carries the IMEI, the MAC and the DNS server, and none of the
        // masks.
        assertTrue(full.contains("IMEI") && full.contains(mac) && full.contains("9.9.9.9") && !full.contains("X.X.X.X"));

        // the PDF is printed once its page has loaded
        assertNull(share(a, true, true));
        // Sharing as PDF sends no text and prints nothing yet.
        assertNull(PrintService.jobName);
        // Finishing the print view's page load is what starts the print job.
        shadowOf(a.mPrintWebView).getWebViewClient().onPageFinished(a.mPrintWebView, null);
        assertEquals("CPU Information PDF", PrintService.jobName);

        // closed, the screen takes no more GL strings
        controller.pause().stop().destroy();
        // After destroy, a broadcast in the renderer's form must not reach the screen, so
        // mOpenGLStrings stays null as it was after the timeout.
        Intent gl = new Intent("OpenGL").putExtra("OpenGLString", new String[]{"GPU", "Maker"});
        LocalBroadcastManager.getInstance(a).sendBroadcast(gl);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.mOpenGLStrings);
    }
}
