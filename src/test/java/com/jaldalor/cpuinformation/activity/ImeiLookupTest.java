/*
 * Checks the IMEI lookup on the device info screen under Robolectric. tapImei sets the phone's
 * IMEI, builds the screen, clicks the row that shows the number and waits for the dialog. The
 * tests then read the lookup result and the dialog's fields. The local lookup server is started
 * only by the test that needs it and is stopped after every test, so no test sees another test's
 * server.
 */
package com.jaldalor.cpuinformation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.DownloadIMEI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImeiLookupTest {

    @After
    public void stopServer() {
        // Runs after every test, including the one that never starts the server.
        StandInServer.stop();
    }

    // the device info screen of a phone with this IMEI, after a tap on it
    private static DeviceInfoActivity tapImei(String imei) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the screen is built, because setup() runs the screen's
        // whole start-up in one go.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(imei);
        DeviceInfoActivity a = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        for (int i = 0; i < a.mLines.getChildCount(); i++) {
            View line = a.mLines.getChildAt(i);
            // Rows are matched by their shown value, not by their label, and every row whose value
            // equals the IMEI gets a click.
            if (((TextView) line.findViewById(R.id.tv_value)).getText().toString().equals(imei)) {
                line.performClick();
            }
        }
        // Polls for up to about 30 s of real time while advancing the main looper, and fails if
        // the dialog never appears.
        WifiInfoActivityTest.waitFor(() -> a.mIMEIDialog != null);
        return a;
    }

    private static String text(DeviceInfoActivity a, int id) {
        return ((TextView) a.mIMEIDialog.mDialog.findViewById(id)).getText().toString();
    }

    @Test
    public void imeiTapLooksUpBrandModelAndStatusForTheDialog() throws Exception {
        // Started before the tap, so the lookup has a server to answer it.
        StandInServer.start(0, 0);
        DeviceInfoActivity a = tapImei("355455060834881");
        assertEquals("Samsung", a.mDownloadIMEI.getInfo(DownloadIMEI.BRAND));
        assertEquals("Galaxy S7", a.mDownloadIMEI.getInfo(DownloadIMEI.MODEL));
        assertEquals("SM-G930F", a.mDownloadIMEI.getInfo(DownloadIMEI.MODEL_NUMBER));
        assertEquals("Clean", a.mDownloadIMEI.getInfo(DownloadIMEI.BLACKLIST_STATUS));
        // the dialog gets the lookup; the free build (purchase check: unpaid) shows the upgrade panel over it
        assertEquals(DownloadIMEI.mInfo, a.mIMEIDialog.mInfo);
        assertEquals(View.VISIBLE, a.mIMEIDialog.mDialog.findViewById(R.id.ll_upgrade).getVisibility());
    }

    @Test
    public void reportingBodyWithLeadingZeroIsValidAndShortIdentifiersShowTheFormat() throws Exception {
        // no lookup server here: the dialog opens with the parts of the number all the same
        DeviceInfoActivity a = tapImei("013327001234568");
        // Worked Luhn example: doubling every second digit of 01332700123456 from the right gives
        // a digit sum of 42, so the check digit is 8, and the leading 0 still counts as a valid
        // reporting body.
        assertTrue(a.mIMEIDialog.mValid);
        assertEquals("01", text(a, R.id.tv_reporting_body));
        assertEquals("8", text(a, R.id.tv_luhn_check));

        // Twelve digits is three short of an IMEI, so the header shows the 15-character layout
        // instead of the parts, and the number is not valid.
        a = tapImei("123456789012");
        assertEquals("IMEI: AABBBBBBCCCCCCD", text(a, R.id.tv_header));
        assertFalse(a.mIMEIDialog.mValid);
    }
}
