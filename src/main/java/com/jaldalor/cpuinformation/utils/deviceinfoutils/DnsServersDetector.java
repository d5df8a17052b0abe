package com.jaldalor.cpuinformation.utils.deviceinfoutils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsServersDetector {

    public Activity mActivity;

    public DnsServersDetector(Activity activity) {
        mActivity = activity;
    }

    public String[] getServers() {
        List<String> servers = new ArrayList<>();

        // 1. DNS servers of the connected networks
        try {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network network : cm.getAllNetworks()) {
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp == null) {
                        continue;
                    }
                    for (InetAddress address : lp.getDnsServers()) {
                        add(servers, address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 2. the net.dnsN properties (older releases)
        if (servers.isEmpty()) {
            for (int i = 1; i <= 4; i++) {
                add(servers, AndroidInfoUtil.getSystemProperty("net.dns" + i));
            }
        }

        // 3. the resolver configuration file
        if (servers.isEmpty()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/etc/resolv.conf"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length > 1 && parts[0].equals("nameserver")) {
                        add(servers, parts[1]);
                    }
                }
                reader.close();
            } catch (Exception e) {
            }
        }

        return servers.toArray(new String[0]);
    }

    private static void add(List<String> servers, String server) {
        if (server != null && !server.isEmpty() && !servers.contains(server)) {
            servers.add(server);
        }
    }

}
