/*
 * Shows display size, resolution, density, refresh rate and brightness.
 */
package com.jaldalor.cpuinformation.activity;

import android.util.DisplayMetrics;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.ScreenInfoUtil;

public class ScreenInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.screen_information;
	}

	@Override
	protected void buildLines() {
		// One DisplayMetrics read from the app resources feeds the first three rows, while refresh
		// rate and brightness take the activity instead.
		DisplayMetrics dm = getResources().getDisplayMetrics();

		title(R.string.display_info);
		line(R.string.screen_size, ScreenInfoUtil.getScreenSize(dm));
		// The resolution row joins the density type and the resolution text with a comma.
		line(R.string.screen_resolution, ScreenInfoUtil.getScreenTypeDensity(dm) + ", "
				+ ScreenInfoUtil.getScreenResolution(dm));
		line(R.string.screen_density, ScreenInfoUtil.getScreenDensity(dm));
		line(R.string.screen_refresh_rate, ScreenInfoUtil.getScreenRefreshRate(this));
		line(R.string.screen_brightness, ScreenInfoUtil.getScreenBrightness(this));
	}
}
