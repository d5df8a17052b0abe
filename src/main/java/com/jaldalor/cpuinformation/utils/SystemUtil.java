/*
 * Fills the Wi-Fi screen's text views from WifiInfoUtil: signal, frequency, name, IP, link speed,
 * MAC, connection state, the first two DNS servers, and the sent and received totals. Missing
 * values fall back to text resources. isConnectedViaWifi separately asks ConnectivityManager
 * whether the active network is a connected Wi-Fi one.
 */
package com.jaldalor.cpuinformation.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.WifiInfoUtil;

public class SystemUtil {

    public static void getWifiInfo(Activity activity, TextView signal, TextView freq, TextView name, TextView ip, TextView speed,
                                   TextView mac, TextView connected, TextView dns1, TextView dns2, TextView tx, TextView rx) {
        signal.setText(WifiInfoUtil.getWifiSignal(activity));
        freq.setText(WifiInfoUtil.getWifiFreq(activity));
        name.setText(WifiInfoUtil.getWifiName(activity));
        ip.setText(WifiInfoUtil.getIPAddress(activity));
        speed.setText(WifiInfoUtil.getWifiSpeed(activity));
        mac.setText(WifiInfoUtil.getWifiMACAddress(activity));

        NetworkInfo.DetailedState state = WifiInfoUtil.getNetworkStateDetail(
                WifiInfoUtil.getWifiInfo(WifiInfoUtil.getWifiManager(activity)), activity);
        // a completed association reads OBTAINING_IPADDR; WifiInfoUtil counts it as connected too
        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            state = NetworkInfo.DetailedState.CONNECTED;
        }
        // A null state is shown as the not-connected text rather than as a state name.
        connected.setText(state != null ? state.toString() : activity.getString(R.string.wifi_signal_not_connected));

        String[] dns = WifiInfoUtil.getDNSAddress(activity);
        // Views beyond the returned entries show unknown; with a single server, dns2 reads
        // unknown.
        dns1.setText(dns.length > 0 ? dns[0] : activity.getString(R.string.unknow));
        dns2.setText(dns.length > 1 ? dns[1] : activity.getString(R.string.unknow));

        // String.format without a locale uses the default one, so the value reads 1.500 MB or
        // 1,500 MB depending on the device language.
        tx.setText(String.format("%.3f MB", WifiInfoUtil.getUpUsage()));
        rx.setText(String.format("%.3f MB", WifiInfoUtil.getDownUsage()));
    }

    public static boolean isConnectedViaWifi(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false. An active mobile connection is also false,
        // because only TYPE_WIFI passes.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
