/*
 * Shows SIM, baseband and Wi-Fi details, including up to two DNS servers and the amounts of data
 * received and sent.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.NetworkInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.WifiInfoUtil;

public class NetworkInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.network_information;
	}

	@Override
	protected void buildLines() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		title(R.string.network);
		line(R.string.network_sim_serial, NetworkInfoUtil.getSimSerial(this, tm));
		line(R.string.network_base_band, NetworkInfoUtil.getNetworkBaseband(this));
		line(R.string.wifi_name, WifiInfoUtil.getWifiName(this));
		line(R.string.wifi_ip_address, WifiInfoUtil.getIPAddress(this));
		line(R.string.wifi_mac_address, WifiInfoUtil.getMacAddr());
		String[] dns = WifiInfoUtil.getDNSAddress(this);
		// At most the first two DNS entries are shown, and both use the wifi_dns_one label.
		for (int i = 0; i < dns.length && i < 2; ++i) {
			line(R.string.wifi_dns_one, dns[i]);
		}
		line(R.string.wifi_freq, WifiInfoUtil.getWifiFreq(this));
		line(R.string.wifi_speed, WifiInfoUtil.getWifiSpeed(this));
		// Formatted with three decimals in the default locale, so 12.3456 shows as 12.346 MB, with
		// a comma as the decimal mark in some locales.
		line(R.string.wifi_rx_bytes, String.format("%.3f MB", WifiInfoUtil.getDownUsage()));
		line(R.string.wifi_tx_bytes, String.format("%.3f MB", WifiInfoUtil.getUpUsage()));
	}
}
