/*
 * Shows the device's identifiers and build details, with the IMEI row opening a lookup. A click
 * starts a DownloadIMEI for the stored mIMEI, and its callback shows an IMEIDialog holding the
 * looked-up parts, or null when the lookup failed.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.DownloadIMEI;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.AndroidInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.DeviceInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.NetworkInfoUtil;
import com.mivoro.IMEIDialog;
import com.mivoro.MyAds;

public class DeviceInfoActivity extends BaseInfoActivity {

	public String mIMEI;
	public DownloadIMEI mDownloadIMEI = null;
	public IMEIDialog mIMEIDialog = null;

	@Override
	protected int getTitleId() {
		return R.string.device_information;
	}

	@Override
	protected void buildLines() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Read once here and kept, so each lookup uses the same value the row shows.
		mIMEI = DeviceInfoUtil.getDeviceIMEI(tm);

		title(R.string.device_info);
		line(R.string.device_device_serial, DeviceInfoUtil.getDeviceDeviceSerial());
		// line returns the row, so the listener covers the whole IMEI row and not just its value.
		line(R.string.device_imei, mIMEI).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookupIMEI();
			}
		});
		line(R.string.network_sim_serial, NetworkInfoUtil.getSimSerial(this, tm));
		line(R.string.device_subcriber_id, DeviceInfoUtil.getSubscriberID(this, tm));
		line(R.string.device_phone_number, DeviceInfoUtil.getDevicePhonenumber(this));
		line(R.string.device_model, DeviceInfoUtil.getDeviceModel() + " ( " + DeviceInfoUtil.getDeviceBoard() + " )");
		line(R.string.device_manufacturer, DeviceInfoUtil.getDeviceManufacturer());
		line(R.string.device_release, AndroidInfoUtil.getAndroidCodeName() + " ( " + AndroidInfoUtil.getAndroidVersionCode() + " )");
		line(R.string.device_kernel, DeviceInfoUtil.getDeviceKernel());
		line(R.string.android_bootloader, AndroidInfoUtil.getAndroidBootLeader());
		line(R.string.network_base_band, NetworkInfoUtil.getNetworkBaseband(this));
		line(R.string.android_ril_version, AndroidInfoUtil.getAndroidRILVersion());
	}

	// looks the IMEI up, then shows its parts and the lookup in the IMEI dialog
	public void lookupIMEI() {
		// A new DownloadIMEI is made on each click and replaces the reference to the previous one.
		mDownloadIMEI = new DownloadIMEI(mIMEI);
		mDownloadIMEI.registerCallback(new DownloadIMEI.OnTaskComplete() {
			@Override
			public void onCompletion(boolean success, final String[] info) {
				// runOnUiThread runs the dialog work directly when already on the UI thread and
				// queues it otherwise.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A lookup that finishes after the user has left the screen shows no
						// dialog.
						if (isFinishing()) {
							return;
						}
						mIMEIDialog = new IMEIDialog();
						// the lookup is a pro feature: the free version shows the upgrade panel instead
						mIMEIDialog.launch(DeviceInfoActivity.this, mIMEI, success ? info : null, !MyAds.isProVersion());
					}
				});
			}
		});
		mDownloadIMEI.start();
	}
}
