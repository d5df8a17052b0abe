/*
 * Collects the DNS server addresses of every network the connectivity service lists, as text
 * without repeats. The activity passed in is used only to reach that system service.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsServersDetector {

    public Activity mActivity;

    public DnsServersDetector(Activity activity) {
        mActivity = activity;
    }

    // DNS servers of the connected networks
    public String[] getServers() {
        List<String> servers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) {
                continue;
            }
            for (InetAddress address : lp.getDnsServers()) {
                // Duplicates are found by comparing address strings, so a server shared by two
                // networks appears once, at the place it was first seen.
                if (!servers.contains(address.getHostAddress())) {
                    servers.add(address.getHostAddress());
                }
            }
        }
        // With no networks or no DNS entries, the result is an empty array, not null.
        return servers.toArray(new String[0]);
    }

}
