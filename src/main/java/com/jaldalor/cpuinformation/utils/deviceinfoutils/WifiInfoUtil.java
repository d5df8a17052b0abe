/*
 * Gathers Wi-Fi and traffic details from the Android Wi-Fi service, network interfaces and
 * TrafficStats, and turns them into display strings, falling back to string resources when data is
 * unavailable. getWifiManager and getWifiInfo feed getNetworkStateDetail. The name, MAC and speed
 * lookups read connection fields only when that state is CONNECTED or OBTAINING_IPADDR. Interface
 * scans find the wlan0 interface, both for the IP address and as a MAC fallback. The only shared
 * state is the default MAC string.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.jaldalor.cpuinformation.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class WifiInfoUtil {
    /**
     * Returned when no hardware address is available, and compared against in getWifiMACAddress to
     * decide whether to fall back to getMacAddr.
     */
    public static String mDefMACAddress = "02:00:00:00:00:00";

    public static String[] getDNSAddress(Activity activity) {
        DnsServersDetector dnsServersDetector = new DnsServersDetector(activity);
        return dnsServersDetector.getServers();
    }

    /**
     * Received bytes on all interfaces minus mobile ones, in units of 1,000,000 bytes; e.g.
     * 250,000,000 total and 50,000,000 mobile give 200.0.
     */
    public static float getDownUsage() {
        return (TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()) / 1000000.0f;
    }

    @SuppressLint("LongLogTag")
    public static String getIPAddress(Activity activity) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface != null) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        // The first non-loopback IPv4 address on an interface whose display name
                        // contains wlan0 is returned; if none matches, the unknown resource string
                        // is returned.
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address) && networkInterface.getDisplayName().contains("wlan0")) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("Socket exception in GetIP Address of Utilities", e.toString());
        }
        return activity.getString(R.string.wifi_ip_address_unknow);
    }

    public static String getMacAddr() {
        try {
            // Collections.list turns the enumeration into a list for the for-each loop; any
            // exception during the scan leads to the default MAC.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        return mDefMACAddress;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        // Each byte becomes two uppercase hex digits and a colon; the formatter
                        // adds 256 to negative bytes, so -1 prints as FF.
                        stringBuilder.append(String.format("%02X:", b));
                    }
                    // Drops the trailing colon, so six bytes yield 17 characters; an empty array
                    // skips this and returns an empty string.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    return stringBuilder.toString();
                }
            }
        } catch (Exception ignored) {

        }
        return mDefMACAddress;
    }

    public static NetworkInfo.DetailedState getNetworkStateDetail(WifiInfo wifiInfo, Activity activity) {
        // A null info, as getWifiInfo returns when Wi-Fi is off, gives a null state, which matches
        // none of the callers' comparisons, so they return their defaults.
        return wifiInfo != null ? WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()) : null;
    }

    public static float getUpUsage() {
        return (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()) / 1000000.0f;
    }

    public static String getWifiFreq(Activity activity) {
        WifiInfo wifiInfo = getWifiInfo((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
        // E.g. a frequency of 2412 gives "2412MHz"; before Lollipop or with Wi-Fi off, the
        // not-connected string is returned.
        return (wifiInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? activity.getString(R.string.wifi_signal_not_connected) : wifiInfo.getFrequency() + "MHz";
    }

    public static WifiInfo getWifiInfo(WifiManager wifiManager) {
        // Null when Wi-Fi is turned off, which callers must handle before reading fields.
        if (wifiManager.isWifiEnabled()) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    public static WifiManager getWifiManager(Activity activity) {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getWifiMACAddress(Activity activity) {
        String macAddress = WifiInfoUtil.mDefMACAddress;
        WifiInfo wifiInfo = getWifiInfo(getWifiManager(activity));
        // wifiInfo is non-null inside this branch because a null info yields a null state; the
        // connection info's MAC is kept unless it equals the default, in which case wlan0's
        // hardware address is used.
        if (getNetworkStateDetail(wifiInfo, activity) == NetworkInfo.DetailedState.CONNECTED || getNetworkStateDetail(wifiInfo, activity) == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            macAddress = wifiInfo.getMacAddress();
            if (macAddress.equals(WifiInfoUtil.mDefMACAddress)) {
                macAddress = getMacAddr();
            }
        }
        return macAddress;
    }

    public static String getWifiName(Activity activity) {
        WifiManager wifiManager = getWifiManager(activity);
        NetworkInfo.DetailedState networkStateDetail = getNetworkStateDetail(getWifiInfo(wifiManager), activity);
        String unknown = activity.getString(R.string.unknow);
        if (networkStateDetail == NetworkInfo.DetailedState.CONNECTED || networkStateDetail == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            return getWifiInfo(wifiManager).getSSID();
        }
        return unknown;
    }

    public static String getWifiSignal(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        int rssi = wifiManager.getConnectionInfo().getRssi();
        String signal = rssi + " dBm";
        // E.g. -50 gives "-50 dBm(strong)", -60 normal, -80 weak; -127 or lower, or exactly 85,
        // gives only the not-connected string without the dBm value.
        if (rssi < -53 || rssi == 85) {
            signal = rssi >= -73 && rssi < -53 ? signal + "(" + activity.getString(R.string.wifi_normal) + ")" : rssi < -73 && rssi > -127 ? signal + "(" + activity.getString(R.string.wifi_week) + ")" : activity.getString(R.string.wifi_signal_not_connected);
        } else {
            signal = signal + "(" + activity.getString(R.string.wifi_strong) + ")";
        }
        return signal;
    }

    public static String getWifiSpeed(Activity activity) {
        String unknown = activity.getString(R.string.unknow);
        int wifiSpeedInt = getWifiSpeedInt(activity);
        // E.g. 54 gives "54mbps"; 0, returned when not connected, gives the unknown string.
        if (wifiSpeedInt > 0) {
            return wifiSpeedInt + "mbps";
        }
        return unknown;
    }

    public static int getWifiSpeedInt(Activity activity) {
        WifiInfo wifiInfo = getWifiInfo(getWifiManager(activity));
        NetworkInfo.DetailedState networkStateDetail = getNetworkStateDetail(wifiInfo, activity);
        // The link speed is read only in a connected or address-obtaining state; otherwise 0 is
        // returned.
        if (NetworkInfo.DetailedState.CONNECTED == networkStateDetail || NetworkInfo.DetailedState.OBTAINING_IPADDR == networkStateDetail) {
            return wifiInfo.getLinkSpeed();
        }
        return 0;
    }

}
