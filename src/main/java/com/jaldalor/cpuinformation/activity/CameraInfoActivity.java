/*
 * Lists the cameras: a count line, then for each camera a title with its facing and a 1-based
 * index, followed by resolution, flash and video lines read from the parameters of the opened
 * camera.
 */
package com.jaldalor.cpuinformation.activity;

import android.hardware.Camera;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.CameraInfoUtil;

public class CameraInfoActivity extends BaseInfoActivity {

	@Override
	protected int getTitleId() {
		return R.string.camera_information;
	}

	@Override
	protected void buildLines() {
		int nCams = CameraInfoUtil.getNumberOfCameras();

		title(R.string.camera_info);
		line(R.string.camera_count, "" + nCams);

		for (int i = 0; i < nCams; ++i) {

			Camera.CameraInfo ci = new Camera.CameraInfo();
			Camera cam = CameraInfoUtil.getCamera(this, i);
			Camera.getCameraInfo(i, ci);
			// Any facing other than back is labelled front, and camera index 0 gets the title
			// suffix ( 1 ).
			int id = (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? R.string.camera_type_back
					: R.string.camera_type_front);
			title(getString(id) + " ( " + (i + 1) + " )");

			// When getCamera returns null, only the title is shown for that camera and there is
			// nothing to release.
			if (cam == null) {
				continue;
			}

			Camera.Parameters params = cam.getParameters();
			line(R.string.camera_resolution, CameraInfoUtil.getResolution(params));
			line(R.string.camera_flash, (CameraInfoUtil.getFlashSupport(params) ? "TRUE" : "FALSE"));
			line(R.string.camera_video_resolution, CameraInfoUtil.getVideoResolution(params));
			cam.release();
		}
	}
}
