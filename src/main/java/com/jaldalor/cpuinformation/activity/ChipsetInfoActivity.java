/*
 * Builds the chipset screen in three sections: fixed processor lines, per-core usage that mRefresh
 * updates every REFRESH_MS, and graphics lines whose renderer and vendor are filled in later. The
 * GL strings arrive as a local broadcast with action OpenGL, and the receiver writes them into the
 * rows kept in mRendererLine and mVendorLine. onDestroy stops the refresh and unregisters that
 * receiver.
 */
package com.jaldalor.cpuinformation.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.cpuutils.CPUInfo;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.AndroidInfoUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.CPUInfoUtil;
import com.jaldalor.cpuinformation.utils.gpuutils.GPUOpenGLSurface;

import java.util.ArrayList;
import java.util.List;

public class ChipsetInfoActivity extends BaseInfoActivity {

	public static final long REFRESH_MS = 1000;

	public CPUInfo mCPUInfo = new CPUInfo();
	/**
	 * Holds the last sample of core counters; each refresh diffs against it in /proc/stat mode and
	 * then replaces it.
	 */
	public CPUInfo.StatFile mPrevStats = null;
	public boolean mUseProcStat = false;
	public List<View> mCoreLines = new ArrayList<View>();
	public View mRendererLine, mVendorLine;
	public GPUOpenGLSurface mGPUSurface;
	public BroadcastReceiver openGLReceiver = null;
	/**
	 * Bound to the main looper, so refreshUsage and its setValue calls run on the UI thread.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper());

	public final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			refreshUsage();
			mHandler.postDelayed(this, REFRESH_MS);
		}
	};

	@Override
	protected int getTitleId() {
		return R.string.chipset_information;
	}

	@Override
	protected void buildLines() {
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

		// per-core use, from /proc/stat or from the helper binary as the CPU graph reads it
		title(R.string.cpu_usage);
		mUseProcStat = CPUInfo.canReadData();
		if (!mUseProcStat) {
			// prepBinary runs only when canReadData is false, and it runs before the first
			// parseBinary.
			mCPUInfo.prepBinary(getApplicationContext());
		}
		mPrevStats = mUseProcStat ? CPUInfo.parseStatsFile() : mCPUInfo.parseBinary();
		for (CPUInfo.Cpu cpu : mPrevStats.getCpus()) {
			// Makes one row per core in the first sample, starting at ..., and keeps it in
			// mCoreLines so refreshUsage can update the rows by index.
			mCoreLines.add(line(cpu.getName(), "..."));
		}
		mHandler.postDelayed(mRefresh, REFRESH_MS);

		title(R.string.graphics_info);
		mRendererLine = line(R.string.gpu_renderer, "N/A");
		mVendorLine = line(R.string.gpu_vendor, "N/A");
		line(R.string.android_opengl_es, AndroidInfoUtil.getAndroidOpenGLES(this));
		line(R.string.android_opengl_version, AndroidInfoUtil.getAndroidOpenGLVersion());

		openGLReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Expects the renderer at index 0 and the vendor at index 1 of the OpenGLString
				// extra.
				String[] gl = intent.getStringArrayExtra("OpenGLString");
				setValue(mRendererLine, gl[0]);
				setValue(mVendorLine, gl[1]);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(openGLReceiver, new IntentFilter("OpenGL"));

		// the renderer reads the GL strings once its surface exists
		mGPUSurface = new GPUOpenGLSurface(this);
		// The 1×1 size keeps the surface in the layout so that it gets created, while taking
		// almost no room.
		mLines.addView(mGPUSurface, new LinearLayout.LayoutParams(1, 1));
	}

	public void refreshUsage() {
		CPUInfo.StatFile stats;
		if (mUseProcStat) {
			stats = CPUInfo.parseStatsFile();
			// Utilization comes from the difference to mPrevStats; in binary mode the values are
			// used as parseBinary returns them.
			stats.calculateUtilization(mPrevStats, false);
		} else {
			stats = mCPUInfo.parseBinary();
		}
		mPrevStats = stats;

		List<CPUInfo.Cpu> cpus = stats.getCpus();
		// Bounding by both sizes means cores that appear after the first sample get no row, and
		// rows with no matching core keep their last value.
		for (int i = 0; i < cpus.size() && i < mCoreLines.size(); ++i) {
			setValue(mCoreLines.get(i), String.format("%.1f %%", cpus.get(i).getUtilization()));
		}
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mRefresh);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openGLReceiver);
		super.onDestroy();
	}
}
