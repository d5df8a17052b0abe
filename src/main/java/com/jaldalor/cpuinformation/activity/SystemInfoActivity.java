/*
 * Shows Android release, build and runtime details, the Android ID, root state and uptime in one
 * section.
 */
package com.jaldalor.cpuinformation.activity;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.AndroidInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.DeviceInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.JVMInfoUtil;

public class SystemInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.system_information;
	}

	@Override
	protected void buildLines() {
		title(R.string.android_info);
		// The name comes from a JSON asset chosen by the release code name, or the unknown string
		// when that asset is missing.
		line(R.string.android_name, AndroidInfoUtil.getAndroidName(this));
		line(R.string.android_version_name, AndroidInfoUtil.getAndroidVersionName());
		// This row shows Build.VERSION.RELEASE, which is what getAndroidVersionCode returns.
		line(R.string.android_version_code, "" + AndroidInfoUtil.getAndroidVersionCode());
		line(R.string.android_sdk_version, "" + AndroidInfoUtil.getAndroidSDKVersion());
		line(R.string.device_android_id, DeviceInfoUtil.getDeviceAndroidID(this));
		line(R.string.android_build_id, AndroidInfoUtil.getAndroidBuildID());
		line(R.string.android_build_time, AndroidInfoUtil.getAndroidBuildTinme());
		line(R.string.android_build_fingerprint, AndroidInfoUtil.getAndroidFingerprint());
		line(R.string.jvm_java_vm, JVMInfoUtil.getJVMJavaVM());
		line(R.string.device_root, DeviceInfoUtil.getDeviceRoot(this));
		line(R.string.device_uptime, DeviceInfoUtil.getDeviceUptime());
	}
}
