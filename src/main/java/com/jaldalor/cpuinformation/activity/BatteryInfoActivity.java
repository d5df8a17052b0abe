/*
 * Shows a battery section built from the last battery-changed broadcast, plus the capacity read
 * through BatteryInfoUtil.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.Intent;
import android.content.IntentFilter;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.BatteryInfoUtil;

public class BatteryInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.battery_information;
	}

	@Override
	protected void buildLines() {
		// With a null receiver, registerReceiver registers nothing and just returns the sticky
		// ACTION_BATTERY_CHANGED intent, which may be null; the BatteryInfoUtil readers fall back
		// to an unknown text for a null intent.
		Intent bi = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		title(R.string.battery_info);
		line(R.string.battery_capacity, BatteryInfoUtil.getBatteryCapacity(this));
		line(R.string.battery_voltage, BatteryInfoUtil.getBatteryVoltage(bi));
		line(R.string.battery_health, BatteryInfoUtil.getBatteryHealth(bi, this));
		line(R.string.battery_status, BatteryInfoUtil.getBatteryStatus(bi, this));
		line(R.string.battery_technology, BatteryInfoUtil.getBatteryTechnology(bi));
	}
}
