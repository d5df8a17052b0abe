/*
 * Tests the WiFi info screen and its speed test against Robolectric shadows and a local server.
 * device() sets the WiFi, network and DNS state on a context, and controller() applies it to both
 * the application and the activity before setup. waitFor() polls a condition while advancing the
 * main looper, so results posted by background threads get run. The tests cover the filled fields,
 * choosing the nearest server by location, measuring download and upload, the no-WiFi and
 * location-off cases and a failed server lookup. The server is stopped after each test.
 */
package com.jaldalor.cpuinformation.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.SpeedTestHandler;
import com.jaldalor.cpuinformation.utils.speedtest.HttpDownloadTest;
import com.mivoro.SpeedTestWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WifiInfoActivityTest {

    // the host's part: Play services' fused location, answering the last location on the main thread
    @Implements(LocationServices.class)
    public static class LastLocation {
        /**
         * A single shared Location, changed in place by at(), so every client the shadow hands out
         * answers with the latest coordinates.
         */
        static Location location = new Location("fused");

        static void at(double lat, double lon) {
            location.setLatitude(lat);
            location.setLongitude(lon);
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            // Whatever method the screen calls on this client, it gets back a task already
            // completed with the shared location.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> Tasks.forResult(location));
        }
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1200 rounds of a 25 ms real sleep plus 50 ms of looper time, about 30 s real
        // and 60 s looper time in all. The sleep lets background threads progress, and the idle
        // runs what they posted.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a timeout fails here instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    // the host's part: the device's WiFi and network state
    private static void device(Context c, boolean onWifi) throws Exception {
        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(onWifi);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("HomeNet");
        shadowOf(wi).setRssi(onWifi ? -48 : -127);
        shadowOf(wi).setFrequency(5180);
        shadowOf(wi).setLinkSpeed(433);
        shadowOf(wi).setMacAddress("12:34:56:78:9a:bc");
        shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(wi);
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is WiFi or mobile depending on onWifi, and that type decides whether
        // the speed section is shown.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties lp = new LinkProperties();
        // Two DNS servers in order; the first test expects them in the first and second DNS
        // fields.
        lp.setDnsServers(Arrays.asList(InetAddress.getByAddress(new byte[]{9, 9, 9, 9}),
                InetAddress.getByAddress(new byte[]{1, 1, 1, 1})));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    private static ActivityController<WifiInfoActivity> controller(boolean onWifi) throws Exception {
        ActivityController<WifiInfoActivity> ac = Robolectric.buildActivity(WifiInfoActivity.class);
        // Applied to the application context and the activity alike, so the screen sees the same
        // state whichever one it asks for a service.
        device(ac.get().getApplicationContext(), onWifi);
        device(ac.get(), onWifi);
        return ac;
    }

    private static WifiInfoActivity start(boolean onWifi) throws Exception {
        // setup() runs the full start-up with the device state already in place.
        return controller(onWifi).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void onWifiFillsFieldsFindsClosestServerAndMeasuresDownAndUp() throws Exception {
        StandInServer.start(50.0, 8.5); // the client is near Frankfurt
        WifiInfoActivity a = start(true);
        // A signal of -48 dBm is expected to carry the strong label.
        assertEquals("-48 dBm(" + a.getString(R.string.wifi_strong) + ")", text(a, R.id.wifi_signal));
        assertEquals("5180MHz", text(a, R.id.wifi_freq));
        // The SSID is shown with its surrounding quotes.
        assertEquals("\"HomeNet\"", text(a, R.id.wifi_name));
        assertEquals("433mbps", text(a, R.id.wifi_speed));
        assertEquals("12:34:56:78:9a:bc", text(a, R.id.wifi_mac_address));
        assertEquals("CONNECTED", text(a, R.id.wifi_is_connected));
        assertEquals("9.9.9.9", text(a, R.id.wifi_dns_one));
        assertEquals("1.1.1.1", text(a, R.id.wifi_dns_two));
        // The byte counters depend on the host, so only their unit is checked.
        assertTrue(text(a, R.id.wifi_tx_bytes).endsWith(" MB") && text(a, R.id.wifi_rx_bytes).endsWith(" MB"));
        assertTrue(text(a, R.id.wifi_ip_address).length() > 0);

        SpeedTestWidget stw = a.findViewById(R.id.wifi_internet_speed);
        // The widget reads as the start label once the server lookup is done; waitFor advances the
        // looper until then.
        waitFor(() -> a.getString(R.string.start).contentEquals(stw.getText()));
        // Index 2 of mInfo holds the chosen server's city, which is Frankfurt for the client
        // position the server reports.
        assertEquals("Frankfurt", a.mInfo.get(2));
        assertEquals("http://speedtest.frankfurt.example/speedtest/upload.php", a.mUploadAddr);

        // a second tap while the start sound plays starts no second test
        stw.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        stw.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1300));
        HttpDownloadTest running = a.downloadTest;
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(running, a.downloadTest);
        // Waits until the upload rate is shown, which comes after the download phase.
        waitFor(() -> text(a, R.id.tv_up_rate).contains("Mbps"));
        // Rates show at most two decimals, for example 12.3456 shows as "12.35".
        DecimalFormat f = new DecimalFormat("#.##");
        assertTrue(a.downloadTest.getFinalDownloadRate() > 0 && a.uploadTest.getFinalUploadRate() > 0);
        assertEquals("DOWNLOAD\n" + f.format(a.downloadTest.getFinalDownloadRate()) + " Mbps", text(a, R.id.tv_down_rate));
        assertEquals("UPLOAD\n" + f.format(a.uploadTest.getFinalUploadRate()) + " Mbps", text(a, R.id.tv_up_rate));
        // After both phases the widget shows both speeds. Its rates equal the Mbps figures times
        // 1e6, within 1.
        assertEquals(SpeedTestWidget.STYLE_DUAL_SPEED, stw.mStyle);
        assertEquals(a.downloadTest.getFinalDownloadRate() * 1e6, stw.mDownloadRate, 1);
        assertEquals(a.uploadTest.getFinalUploadRate() * 1e6, stw.mUploadRate, 1);
        // every picture was fetched and every block posted
        assertEquals(10, a.downloadTest.mCount);
        assertEquals(6, a.uploadTest.mCount);
    }

    @Test
    @Config(shadows = LastLocation.class)
    public void theDevicesLastLocationChoosesTheServerAndLeavingStopsTheWidget() throws Exception {
        StandInServer.start(50.0, 8.5); // speedtest.net places the client near Frankfurt
        LastLocation.at(21.0, 105.8);   // the device knows it is in Hanoi
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<WifiInfoActivity> ac = controller(true).setup();
        WifiInfoActivity a = ac.get();
        SpeedTestWidget stw = a.findViewById(R.id.wifi_internet_speed);
        waitFor(() -> a.getString(R.string.start).contentEquals(stw.getText()));
        // The device's last location wins over the server's guess of where the client is.
        assertEquals("Hanoi", a.mInfo.get(2));

        // the user leaves without starting: nothing is left to run
        ac.pause().stop().destroy();
        // After destroy, five seconds of looper time run anything left, and then no task may
        // remain scheduled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void closestServerIsChosenAmongListedPositionsThenFromTheStoredList() throws Exception {
        StandInServer.start(0, 0);
        // A bare activity serves as the handler's context; no WiFi screen is needed.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        double[][] positions = {{21.5, 105.0}, {-33.5, 151.0}, {41.0, -73.0}, {52.0, 5.0}};
        String[] closest = {"Hanoi", "Sydney", "New York", "Amsterdam"};
        for (int i = 0; i < positions.length; i++) {
            // Each position lies near one listed city, and doInBackground runs directly on the
            // test thread.
            SpeedTestHandler sth = new SpeedTestHandler(a, positions[i][0], positions[i][1]);
            sth.doInBackground(0);
            assertTrue(sth.mSuccessGettingServer);
            assertEquals(closest[i], sth.info.get(2));
            // The chosen server must lie under 300000 from the given position, in the handler's
            // distance units.
            assertTrue(sth.distance < 300000);
            StandInServer.stop(); // the next choices come from the list stored the first time
        }
    }

    @Test
    public void withoutWifiTheSpeedSectionIsHidden() throws Exception {
        WifiInfoActivity a = start(false);
        // Without WiFi the speed section is removed from the layout, and both connection fields
        // read as not connected.
        assertEquals(View.GONE, a.findViewById(R.id.ll_speed).getVisibility());
        assertEquals(a.getString(R.string.wifi_signal_not_connected), text(a, R.id.wifi_is_connected));
        assertEquals(a.getString(R.string.wifi_signal_not_connected), text(a, R.id.wifi_signal));
    }

    @Test
    public void withLocationOffItOpensItsSettingsAndFillsInOnceBackWithItOn() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, the screen sends the user to the location settings and leaves its
        // fields empty.
        shadowOf(lm).setLocationEnabled(false);
        ActivityController<WifiInfoActivity> ac = controller(false).setup();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ac.get()).getNextStartedActivity().getAction());
        assertEquals("", text(ac.get(), R.id.wifi_is_connected));

        shadowOf(lm).setLocationEnabled(true);
        // Pausing and resuming with location on is what fills the fields; the idle runs what
        // resume posted.
        ac.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(ac.get().getString(R.string.wifi_signal_not_connected), text(ac.get(), R.id.wifi_is_connected));
    }

    @Test
    public void withoutTheServersTheWidgetSaysFailed() throws Exception {
        // Only the keys are prepared and no server is started, so the server lookup fails.
        StandInServer.ensureKeys();
        WifiInfoActivity a = start(true);
        SpeedTestWidget stw = a.findViewById(R.id.wifi_internet_speed);
        // On failure the widget shows the failed text, and a toast says no server could be found.
        waitFor(() -> a.getString(R.string.failed).contentEquals(stw.getText()));
        assertEquals(a.getString(R.string.str_failed_to_get_server), ShadowToast.getTextOfLatestToast());
    }
}
