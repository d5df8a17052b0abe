/*
 * Builds an HTML device report, shows it in a WebView, and lets the user share it as text or print
 * it to PDF. onCreate fills in the header view, then waits for an "OpenGL" local broadcast
 * carrying GPU strings. The report is built when that broadcast arrives or, failing that, five
 * seconds later. createReport resets the shared StringBuilder mSB and runs the section builders in
 * a fixed order, most of which append headings through title and label/value rows through line.
 * Sharing works only once mSB exists, and the dialog callback can rebuild the report without
 * sensitive rows, send or print it, and then rebuild the full version.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.SettingsUtil;
import com.jaldalor.cpuinformation.utils.StorageUtil;
import com.jaldalor.cpuinformation.utils.Utils;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.AndroidInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.BatteryInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.CPUInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.CameraInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.DeviceInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.JVMInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.MemoryInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.NetworkInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.ScreenInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.WifiInfoUtil;
import com.mivoro.MyAds;
import com.mivoro.ShareDialog;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {

	public TextView mAndroidInfoVersionCode;
	public TextView mAndroidInfoVersionName;

	/**
	 * Holds the HTML of the current report and stays null until the first createReport, so the
	 * delayed task and share() treat null as meaning no report has been built yet.
	 */
	public StringBuilder mSB = null;

	/**
	 * GPU renderer and vendor from the OpenGL broadcast. buildGraphics reads indexes 0 and 1, and
	 * writes N/A rows while this is null.
	 */
	public String[] mOpenGLStrings = null;
	public BroadcastReceiver openGLReceiver = null;
	public boolean mHasNetworkPermissions = false;

	/**
	 * These defaults remain only if onCreate returns before replacing them; both values also go
	 * into the share subject line.
	 */
	public String mAndroidName = "Android OS";
	public String mDeviceName = "Mobile Phone";
	public MyAds m_adView;
	public Toolbar toolbar;
	public ShareDialog mShareDialog = null;
	/**
	 * When false, buildDevice and buildWifi leave out identifiers and addresses. share() sets it
	 * false only for the length of one reduced share.
	 */
	public boolean mWithSecrets = true;
	public WebView mPrintWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		m_adView = MyAds.createBannerAds((RelativeLayout) findViewById(R.id.layout_ads_system), this);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.device_report));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without this JSON, the icon, header text and report are never set up and the OpenGL
		// receiver is never registered, so share() keeps showing its not-ready message.
		JSONObject mainObj = AndroidInfoUtil.getMainObj(this, AndroidInfoUtil.getAndroidResource() + ".json");
		if (mainObj == null) {
			return;
		}

		ImageView iv = (ImageView) findViewById(R.id.iv_icon);
		iv.setImageResource(AndroidInfoUtil.parseAndroidInfoIcon(this, mainObj));
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				giggle();
			}
		});

		mAndroidName = AndroidInfoUtil.getAndroidName(this);
		mDeviceName = DeviceInfoUtil.getDeviceModel();
		String version_code = AndroidInfoUtil.getAndroidVersionCode();
		// Model on the first line, then the Android name with its version code in parentheses;
		// Html.fromHtml turns the br tag into a line break.
		String info = mDeviceName + "<br>" + mAndroidName + " ( " + version_code + " )";
		((TextView) findViewById(R.id.tv_android)).setText(Html.fromHtml(info));

		openGLReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Once a non-null array is stored, later broadcasts are ignored. If the extra is
				// missing, the field stays null and the report is built with N/A graphics rows.
				if (mOpenGLStrings != null) {
					return;
				}
				mOpenGLStrings = intent.getStringArrayExtra("OpenGLString");
				// If the five-second fallback already built the report, this rebuilds it so the
				// GPU rows are filled in.
				createReport();
			}
		};

		// Stays registered for the life of the activity and is removed in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(openGLReceiver, new IntentFilter("OpenGL"));

		// Build the report anyway if no OpenGL info has arrived in time
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A non-null mSB means the broadcast has already built the report, so a second
				// build is skipped.
				if (mSB == null) {
					createReport();
				}
			}
		}, 5000);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_share) {
			share();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the report title, a linked header image whose source comes from getBase64Image, and
	 * the app name taken from resources.
	 */
	private void buildHeader() {

		String name = getResources().getString(R.string.app_name);

		mSB.append("<h1><b>Device Report</b></h1>");
		mSB.append("<a href='https://play.google.com/store/apps/details?id=com.example.devicereport'>" + "<img style='float:left;' src='" + getBase64Image() + "'" + " /></a>");
		mSB.append("<p />" + "<a href='https://play.google.com/store/apps/details?id=com.example.devicereport'>" + "<b>by " + name + "</b></a><p />");
		mSB.append("The most amazing way to discover all information of your device.</p>&nbsp;<p></p>");
	}

	private void buildFooter() {

		String name = getResources().getString(R.string.app_name);
		mSB.append("<br>" + "<h2><b>Created by <a href='https://play.google.com/store/apps/details?id=com.example.devicereport'>" + name + "</a></b></h2>");

	}

	/**
	 * Sensitive identifiers appear only while mWithSecrets is true. A blank line then separates
	 * them from the model and firmware rows.
	 */
	private void buildDevice() {

		title(R.string.device_info);
		if (mWithSecrets) {
			// One TelephonyManager is shared by the IMEI, SIM serial and subscriber lookups.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			line(R.string.device_device_serial, DeviceInfoUtil.getDeviceDeviceSerial());
			line(R.string.device_imei, DeviceInfoUtil.getDeviceIMEI(tm));
			line(R.string.network_sim_serial, NetworkInfoUtil.getSimSerial(this, tm));
			line(R.string.device_subcriber_id, DeviceInfoUtil.getSubscriberID(this, tm));
			line(R.string.device_phone_number, DeviceInfoUtil.getDevicePhonenumber(this));
			mSB.append("<br>");
		}

		line(R.string.device_model, DeviceInfoUtil.getDeviceModel() + " ( " + DeviceInfoUtil.getDeviceBoard() + " )");
		line(R.string.device_manufacturer, DeviceInfoUtil.getDeviceManufacturer());
		line(R.string.device_release, AndroidInfoUtil.getAndroidCodeName() + " ( " + AndroidInfoUtil.getAndroidVersionCode() + " )");
		line(R.string.device_kernel, DeviceInfoUtil.getDeviceKernel());
		line(R.string.android_bootloader, AndroidInfoUtil.getAndroidBootLeader());
		line(R.string.network_base_band, NetworkInfoUtil.getNetworkBaseband(this));
		line(R.string.android_ril_version, AndroidInfoUtil.getAndroidRILVersion());

	}

	private void buildFeatures() {

		title(R.string.device_features);

	}

	private void buildProcessor() {

		CPUInfoUtil ci = new CPUInfoUtil(this);

		title(R.string.processor);

		line(R.string.cpu_model, ci.getCPUModel());
		line(R.string.cpu_bits, ci.getCPUBits());
		line(R.string.cpu_cores, ci.getCPUCores());
		line(R.string.cpu_clock_speed, ci.getCPUClockSpeed());
		line(R.string.cpu_load_average, ci.getCPULoadAverage());
		line(R.string.cpu_instruction_set, ci.getCPUInstructionSet());

		line(R.string.cpu_governor, ci.getCPUGovernor());
		line(R.string.cpu_java_heap, ci.getCPUJavaHeap());
	}

	private void buildDisplay() {

		title(R.string.display_info);

		// The same metrics object feeds the size, density and resolution rows.
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Screen
		line(R.string.screen_size, ScreenInfoUtil.getScreenSize(dm));
		line(R.string.screen_resolution, ScreenInfoUtil.getScreenTypeDensity(dm) + ", "
				+ ScreenInfoUtil.getScreenResolution(dm));
		line(R.string.screen_density, ScreenInfoUtil.getScreenDensity(dm));
		line(R.string.screen_refresh_rate, ScreenInfoUtil.getScreenRefreshRate(this));
		line(R.string.screen_brightness, ScreenInfoUtil.getScreenBrightness(this));
	}

	private void buildGraphics() {

		title(R.string.graphics_info);
		// Without broadcast data, only the three GPU rows are written as N/A, and the OpenGL ES
		// rows are left out entirely.
		if (mOpenGLStrings == null) {
			line(R.string.gpu_renderer, "N/A");
			line(R.string.gpu_vendor, "N/A");
			line(R.string.gpu_version, "N/A");
			return;
		}

		// GL name
		line(R.string.gpu_renderer, mOpenGLStrings[0]);
		line(R.string.gpu_vendor, mOpenGLStrings[1]);
		line(R.string.android_opengl_es, AndroidInfoUtil.getAndroidOpenGLES(this));
		line(R.string.android_opengl_version, AndroidInfoUtil.getAndroidOpenGLVersion());
	}

	private void buildStorage() {

		// Used percentage is 100 minus the free share: 1 GB free of 4 GB gives 100 - 25 = 75.0.
		// String.format uses the default locale, so the decimal separator follows it.
		long rf = MemoryInfoUtil.getFreeRam(this);
		long rt = MemoryInfoUtil.getTotalRam(this);
		String rr = String.format("%.1f", 100.0f - (((float) rf / rt) * 100.0f));

		long ef = MemoryInfoUtil.getFreeRom();
		long et = MemoryInfoUtil.getTotalRom();
		String er = String.format("%.1f", 100.0f - (((float) ef / et) * 100.0f));

		title(R.string.memory_ram);
		line(R.string.memory_ram_free, StorageUtil.convertStorage(rf));
		line(R.string.memory_ram_total, StorageUtil.convertStorage(rt));
		line(R.string.memory_used, rr);

		title(R.string.memory_rom);
		line(R.string.memory_rom_free, StorageUtil.convertStorage(ef));
		line(R.string.memory_rom_total, StorageUtil.convertStorage(et));
		line(R.string.memory_used, er);

		boolean hasExternal = false;
		List<String> paths = StorageUtil.getExternalPaths(this);
		// Only a list with at least two paths counts as external storage, and the second entry is
		// the one measured.
		if (paths != null && paths.size() > 1) {
			hasExternal = true;
		}
		if (hasExternal) {
			long xf = MemoryInfoUtil.getFreeExt(paths.get(1));
			long xt = MemoryInfoUtil.getTotalExt(paths.get(1));
			String xr = String.format("%.1f", 100.0f - (((float) xf / xt) * 100.0f));

			title(R.string.memory_ext);
			line(R.string.memory_rom_free, StorageUtil.convertStorage(xf));
			line(R.string.memory_rom_total, StorageUtil.convertStorage(xt));
			line(R.string.memory_used, xr);
		}
	}

	private void buildCamera() {

		int nCams = CameraInfoUtil.getNumberOfCameras();

		title(R.string.camera_info);
		line(R.string.camera_count, "" + nCams);

		// Each camera gets a heading even if it cannot be opened; its detail rows are skipped when
		// getCamera returns null.
		for (int i = 0; i < nCams; ++i) {

			Camera.CameraInfo ci = new Camera.CameraInfo();
			Camera cam = CameraInfoUtil.getCamera(this, i);
			// Facing comes from the static info call, which does not depend on the opened camera.
			Camera.getCameraInfo(i, ci);
			// Any facing value other than back is labelled front.
			int id = (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? R.string.camera_type_back
					: R.string.camera_type_front);
			String cType = getResources().getString(id);
			title(cType + " ( " + (i + 1) + " )");

			if (cam == null) {
				continue;
			}

			Camera.Parameters params = cam.getParameters();
			line(R.string.camera_resolution, CameraInfoUtil.getResolution(params));
			line(R.string.camera_flash, (CameraInfoUtil.getFlashSupport(params) ? "TRUE" : "FALSE"));
			line(R.string.camera_video_resolution, CameraInfoUtil.getVideoResolution(params));
			// Released after its parameters are read, so the device is free before the next index
			// opens its camera.
			cam.release();
		}

	}

	private void buildBattery() {

		// Passing a null receiver returns the last sticky battery broadcast without registering
		// anything, and the battery helpers read their values from that intent.
		Intent bi = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		title(R.string.battery_info);
		line(R.string.battery_capacity, BatteryInfoUtil.getBatteryCapacity(this));
		line(R.string.battery_voltage, BatteryInfoUtil.getBatteryVoltage(bi));
		line(R.string.battery_health, BatteryInfoUtil.getBatteryHealth(bi, this));
		line(R.string.battery_status, BatteryInfoUtil.getBatteryStatus(bi, this));
		line(R.string.battery_technology, BatteryInfoUtil.getBatteryTechnology(bi));
		line(R.string.battery_capacity, BatteryInfoUtil.getBatteryCapacity(this));

	}

	private void buildSensors() {

		title(R.string.sensors_info);

	}

	private void buildWifi() {

		title(R.string.network);
		line(R.string.wifi_name, WifiInfoUtil.getWifiName(this));
		// The else branch writes fixed placeholder values, so the reduced report keeps the same
		// rows.
		if (mWithSecrets) {
			String[] dns = WifiInfoUtil.getDNSAddress(this);
			line(R.string.wifi_ip_address, WifiInfoUtil.getIPAddress(this));
			line(R.string.wifi_mac_address, WifiInfoUtil.getMacAddr());
			// Rows are written only for the DNS entries actually present, at most two.
			if (dns.length > 0) {
				line(R.string.wifi_dns_one, dns[0]);
			}
			if (dns.length > 1) {
				line(R.string.wifi_dns_one, dns[1]);
			}
		} else {
			line(R.string.wifi_ip_address, "X.X.X.X");
			line(R.string.wifi_mac_address, "AA:BB:CC:DD:EE:FF");
			line(R.string.wifi_dns_one, "N/A");
			line(R.string.wifi_dns_one, "N/A");
		}

		line(R.string.wifi_freq, WifiInfoUtil.getWifiFreq(this));
		line(R.string.wifi_speed, WifiInfoUtil.getWifiSpeed(this));

		// Traffic totals are formatted to three decimals with an MB suffix.
		line(R.string.wifi_rx_bytes, String.format("%.3f MB", WifiInfoUtil.getDownUsage()));
		line(R.string.wifi_tx_bytes, String.format("%.3f MB", WifiInfoUtil.getUpUsage()));
	}

	static public String getBase64Image() {
		return SettingsUtil.getBase64Image();
	}

	/**
	 * Headings passed as text are used unchanged, while the resource overload below upper-cases
	 * its string first.
	 */
	private void title(String title) {
		mSB.append("<h2>" + "<" + "b><u>" + title + "</u></b></h2>");
	}

	private void title(int id) {
		// toUpperCase() without an argument uses the default locale.
		String res = getResources().getString(id).toUpperCase();
		mSB.append("<h2>" + "<" + "b><u>" + res + "</u></b></h2>");
	}

	private void giggle() {

		Random rand = new Random();
		// nextInt(3) yields 0, 1 or 2, a valid index into the three-entry sounds array.
		int num = rand.nextInt(3);

		ImageView iv = (ImageView) findViewById(R.id.iv_icon);
		iv.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		int[] sounds = {R.raw.giggle1, R.raw.giggle2, R.raw.giggle3};
		int res = sounds[num];
		Utils.mediaPlayerSound(this, res, 99, true);
	}

	/**
	 * Each row is a bold label, a colon, the value and a line break.
	 */
	private void line(int id, String content) {
		String res = getResources().getString(id);
		mSB.append("<b>" + res + " : </b> " + content + "<br>");
	}

	private void line(String lhs, String content) {
		mSB.append("<b>" + lhs + " : </b> " + content + "<br>");
	}

	private void createReport() {

		WebView wv = (WebView) findViewById(R.id.wv_report);

		// A fresh builder on every call means a rebuild replaces the previous report instead of
		// extending it.
		mSB = new StringBuilder();

		// The order of these calls is the order of the sections in the report.
		buildHeader();
		buildDevice();
		buildAndroid();
		buildProcessor();
		buildDisplay();
		buildGraphics();
		buildStorage();
		buildCamera();
		buildBattery();
		buildWifi();
		buildFooter();

		// The base URL lets relative resource paths in the HTML resolve against the app's
		// drawables.
		wv.loadDataWithBaseURL("file:///android_res/drawable/", mSB.toString(), "text/html; charset=utf-8", "utf-8", null);
	}

	private void buildAndroid() {

		title(R.string.android_info);
		line(R.string.android_name, mAndroidName);
		line(R.string.android_version_name, AndroidInfoUtil.getAndroidVersionName());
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

	private void createWebPrintJob() {

		// A separate WebView that is never attached to the layout is used, so the on-screen report
		// stays as it is.
		WebView webView = new WebView(this);
		// the page is printed once it has loaded; the view is kept until then
		mPrintWebView = webView;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				// PrintManager and createPrintDocumentAdapter need API 19 (KITKAT), so older
				// devices get no print job.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					PrintManager printManager = (PrintManager) ReportActivity.this.getSystemService(Context.PRINT_SERVICE);

					PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

					String jobName = ReportActivity.this.getString(R.string.app_name) + " PDF";

					if (printManager != null) {
						printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build()).getInfo();
					}
				}
			}
		});
		// The HTML is read from mSB at this moment, so the full-report rebuild that follows in
		// share() does not change what gets printed.
		webView.loadDataWithBaseURL("file:///android_res/drawable/", mSB.toString(), "text/html; charset=utf-8", "utf-8", null);
	}

	private void share() {

		// mSB is null until the first build, which can take up to five seconds after launch.
		if (mSB == null) {
			String msg = "Report not complete yet. Try again in a few seconds.";
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		// An existing dialog object is reused. onClose sets the field back to null, so the next
		// share creates a fresh one.
		if (mShareDialog == null) {
			mShareDialog = new ShareDialog();
		}

		final ShareDialog.ButtonCallback mCallback = new ShareDialog.ButtonCallback() {

			@Override
			public void onClose(boolean action, boolean withSecrets, boolean withPDF) {
				if (action) {

					// The flag is set before createReport so the rebuilt report leaves out the
					// sensitive rows.
					mWithSecrets = withSecrets;
					if (!withSecrets) {
						createReport();
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					// PDF output goes through the print framework, and the send intent is not
					// started in this case.
					if (withPDF) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							createWebPrintJob();
						}
					} else {

						String version_code = AndroidInfoUtil.getAndroidVersionCode();

						intent.setType("text/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Device report for " + mDeviceName + " ( " + mAndroidName + " / " + version_code + " )");
						// Both HTML and plain-text forms are attached so the receiving app can use
						// either. Both strings are captured now, before the full report is rebuilt
						// below.
						intent.putExtra(Intent.EXTRA_HTML_TEXT, mSB.toString());
						intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mSB.toString()));
						startActivity(Intent.createChooser(intent, "Send email..."));
					}

					// Restore the full report after sharing the reduced one
					mWithSecrets = true;
					if (!withSecrets) {
						createReport();
					}

				}
				mShareDialog = null;
			}
		};

		mShareDialog.launch(this, mCallback);

	}

	@Override
	public void onDestroy() {

		if (m_adView != null)
			m_adView.destroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(openGLReceiver);

		super.onDestroy();
	}

}
