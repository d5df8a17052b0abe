/*
 * Lists every sensor the SensorManager reports: a count line, then a titled group for each sensor.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.jaldalor.cpuinformation.R;

import java.util.List;

public class SensorInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.sensor_information;
	}

	@Override
	protected void buildLines() {
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);

		title(R.string.sensors_info);
		line(R.string.sensor_count, "" + sensors.size());
		for (Sensor s : sensors) {
			// Sensor names go through title(String), so unlike the section titles they are not
			// upper-cased.
			title(s.getName());
			line(R.string.sensor_vendor, s.getVendor());
			line(R.string.sensor_type, s.getStringType());
		}
	}
}
