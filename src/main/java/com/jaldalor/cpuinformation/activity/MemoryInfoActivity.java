/*
 * Shows RAM, internal storage and, when present, external storage as free, total and
 * percentage-used lines.
 */
package com.jaldalor.cpuinformation.activity;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.StorageUtil;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.MemoryInfoUtil;

import java.util.List;

public class MemoryInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.memory_information;
	}

	@Override
	protected void buildLines() {
		long rf = MemoryInfoUtil.getFreeRam(this);
		long rt = MemoryInfoUtil.getTotalRam(this);
		title(R.string.memory_ram);
		line(R.string.memory_ram_free, StorageUtil.convertStorage(rf));
		line(R.string.memory_ram_total, StorageUtil.convertStorage(rt));
		line(R.string.memory_used, used(rf, rt));

		title(R.string.memory_rom);
		usage(MemoryInfoUtil.getFreeRom(), MemoryInfoUtil.getTotalRom());

		List<String> paths = StorageUtil.getExternalPaths(this);
		// External storage appears only when getExternalPaths gives at least two paths, and then
		// the second path is read.
		if (paths != null && paths.size() > 1) {
			title(R.string.memory_ext);
			usage(MemoryInfoUtil.getFreeExt(paths.get(1)), MemoryInfoUtil.getTotalExt(paths.get(1)));
		}
	}

	/**
	 * Shared by the internal and external sections, so both use the memory_rom labels.
	 */
	private void usage(long free, long total) {
		line(R.string.memory_rom_free, StorageUtil.convertStorage(free));
		line(R.string.memory_rom_total, StorageUtil.convertStorage(total));
		line(R.string.memory_used, used(free, total));
	}

	private static String used(long free, long total) {
		// Percentage used is 100 minus the free share: 2 GB free of 8 GB total gives 100 − 25 =
		// 75.0 %.
		return String.format("%.1f %%", 100.0f - (((float) free / total) * 100.0f));
	}
}
