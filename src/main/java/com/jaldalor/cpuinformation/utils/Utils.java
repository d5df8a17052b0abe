/*
 * Static helpers for sound playback, text and image file I/O, and color conversion. Sound requests
 * go through playSound, which uses SoundPoolManager when it is initialized and otherwise falls
 * back to the one MediaPlayer kept in mPlayer; stopSound and freePlayer stop both paths.
 * fileExists, readFile and writeFile all work in a folder named PATH_NAME under the external
 * storage root, while other readers load assets and raw resources. The color helpers convert
 * between float components, packed ARGB ints and component arrays.
 */
package com.jaldalor.cpuinformation.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.jaldalor.cpuinformation.R;
import com.mivoro.SoundPoolManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Utils {

	public static final int MAX_VOLUME = 100;
	/**
	 * The single shared player: mediaPlayerSound replaces it, and stopSound and freePlayer act on
	 * it.
	 */
	public static MediaPlayer mPlayer;
	public static final String PATH_NAME = "CPUInformation";

	public static int nextVersion;

	public static void clickSound(View view){
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Volume 50 maps to about 0.15 on the logarithmic scale used by playSound.
		Utils.playSound(view.getContext(), R.raw.click, 50);
	}

	public static void close(InputStream fin) {
		if (fin != null) {
			try {
				fin.close();
			} catch (IOException ex) {
			}
		}
	}

	public static void close(OutputStream out) {
		if (out != null) {
			try {
				// Flushes before closing so buffered bytes are written; any IOException from
				// either call is swallowed.
				out.flush();
				out.close();
			} catch (IOException ex) {
			}
		}
	}

	public static void copyFromAssetsToExternal(Context context, String assetName) {
		// copy an asset into the public Downloads folder as cpu_info_icon.png
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File f;
			is = context.getAssets().open(assetName);
			f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), "cpu_info_icon.png");
			fos = new FileOutputStream(f.getAbsoluteFile());
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read returns -1; the last chunk may be shorter, so only
			// length bytes are written.
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				Utils.close(is);
			}
			if (fos != null) {
				Utils.close(fos);
			}
		}
	}

	public static void fade(boolean fadeIn, float from, float to) {
		SoundPoolManager.getInstance().fade(fadeIn, from, to);
	}

	public static boolean fileExists(String fileName){
		File fileDir = Environment.getExternalStorageDirectory();
		File file = new File(fileDir, PATH_NAME);
		// Returns false early when the shared folder is missing, without checking the file itself.
		if (!file.exists()) {
			return false;
		}
		String pathname = file.getAbsolutePath() + File.separator + fileName;
		return new File(pathname).exists();
	}

	public static void freePlayer() {
		// Nulls the field after release so a later mediaPlayerSound creates a fresh player instead
		// of touching a released one.
		if (null != mPlayer) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}

		SoundPoolManager.getInstance().stop();
		SoundPoolManager.DestroyInstance();
	}

	public static float getLineWidth(Activity activity, float defaultSize) {
		float density = activity.getResources().getDisplayMetrics().densityDpi;
		// Densities below 90 are treated as 600; e.g. density 0 with defaultSize 2 gives 600/500*2
		// = 2.4, while density 480 gives 1.92.
		if (density < 90){
			density = 600;
		}
		return density / 500.0f * defaultSize;
	}

	public static int getResID(Context context, String nameID, String defType){
		int resID = -1;
		try {
			Resources resources = context.getResources();
			String packName = context.getPackageName();
			// getIdentifier returns 0 when no resource matches; -1 is returned only if an
			// exception is thrown.
			resID = resources.getIdentifier(nameID, defType, packName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resID;
	}

	public static void mediaPlayerSound(Context context, int resId, int volume) {
		if (resId == 0) {
			return;
		}

		mediaPlayerSound(context, resId, volume, false);
	}

	public static void mediaPlayerSound(Context context, int resId, int volume, boolean ingoreEnable) {
		if (resId == 0) {
			return;
		}
		// ingoreEnable lets this sound play even when SoundPoolManager reports sound as off.
		if (ingoreEnable || SoundPoolManager.getInstance().isPlaySound()) {
			if (null != mPlayer) {
				// The previous player is released before a new one replaces it in the shared
				// field.
				mPlayer.release();
			}
			mPlayer = MediaPlayer.create(context, resId);
			// volume is not clamped here, unlike in playSound.
			final float mVol = (float) (1.0 - Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME));
			// MediaPlayer.create returns null when it fails, so start is skipped in that case.
			if (null != mPlayer) {
				mPlayer.setVolume(mVol, mVol);
				mPlayer.start();
			}
		}
	}

	public static void playSound(Context context, int resId, int volume) {
		playSound(context, resId, volume, false);
	}

	public static void playSound(Context context, int resId, int volume, boolean loop) {
		// When sound is off, anything still playing is stopped as well as the new request being
		// dropped.
		if (!SoundPoolManager.getInstance().isPlaySound()) {
			stopSound();
			return;
		}

		if (resId == 0) {
			return;
		}

		// Clamped to 0..99 so MAX_VOLUME - volume stays at least 1 and the log below is defined.
		if (volume >= MAX_VOLUME) {
			volume = MAX_VOLUME - 1;
		}
		if (volume < 0) {
			volume = 0;
		}

		// Logarithmic scale: volume 0 gives 1 - 1 = 0, volume 99 gives 1 - 0 = 1, volume 50 gives
		// 1 - ln50/ln100 ≈ 0.15.
		final float mVol = (float) (1.0 - Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME));

		if (SoundPoolManager.getInstance().initialized()) {
			SoundPoolManager.getInstance().playSound(resId, mVol, loop);
		} else {
			// Passes the clamped integer volume; the fallback computes the same scale itself.
			mediaPlayerSound(context, resId, volume);
		}
	}

	public static String readAssetFile(Context context, String filePath) {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a "\n", so output always ends with a
				// newline when non-empty.
				builder.append(line);
				builder.append("\n");
			}
			Log.i("PROGRAM", "READ file " + filePath);
			return builder.toString();
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		// Reached only on IOException, so callers get "" for a missing or unreadable asset.
		return "";
	}

	public static String readFile(Context context, String filename) {
		String pathname = "";
		try {
			File fileDir = Environment.getExternalStorageDirectory();
			File file = new File(fileDir, PATH_NAME);
			// Returns "" when the folder is missing, the same as for a read error, so callers
			// cannot tell the two apart.
			if (!file.exists()) {
				return "";
			}
			pathname = file.getAbsolutePath() + File.separator + filename;
			File f = new File(pathname);
			FileInputStream fin = new FileInputStream(f);

			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}
			Log.i("PROGRAM", "READ " + pathname);
			return builder.toString();
		} catch (FileNotFoundException e) {
			Log.e("PROGRAM", "FNFE !!! " + pathname);
		} catch (UnsupportedEncodingException e) {
			Log.e("PROGRAM", "UEE !!! " + pathname);
		} catch (IOException e) {
			Log.e("PROGRAM", "IOE !!! " + pathname);
		}
		return "";
	}

	public static String readRawTextFile(Context ctx, int resId)
	{
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while (( line = buf.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			// Returns null on a read error, unlike the other readers, which return "".
			return null;
		}
		return text.toString();
	}

	public static void stopSound() {
		SoundPoolManager.getInstance().stop();
		if (null != mPlayer) {
			mPlayer.stop();
		}
	}

	public static void storeBitmap(String pathName, String fileName, Bitmap bitmap) {
		File fileDir = new File(pathName);
		if (!fileDir.exists()) {
			// Creates any missing parent folders before the file is opened.
			fileDir.mkdirs();
		}
		try {
			File file = new File(fileDir, fileName);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();
		} catch (IOException e) {
		}
	}

	public static int toColor(float r, float g, float b, float a){
		int[] color = new int[]{255, 255, 255, 255};
		color[0] = (int)(r * 255);
		color[1] = (int)(g * 255);
		color[2] = (int)(b * 255);
		color[3] = (int)(a * 255);
		// Packs as ARGB; e.g. r=1, g=0.5, b=0, a=1 gives 255, 127, 0, 255 and 0xFF7F0000, which is
		// a negative int once the alpha byte is 128 or more.
		return (color[3] * 0x1000000) + (color[0] * 0x10000) + (color[1] * 0x100) + color[2];
	}

	public static int[] toColor(int colorInt){
		int[] color = new int[]{255, 255, 255, 255};
		// Returns {r, g, b, a}; alpha uses >>> so it stays 0..255 even when the int is negative.
		color[0] = (0x00ff0000 & colorInt) >> 16;
		color[1] = (0x0000ff00 & colorInt) >> 8;
		color[2] = (0x000000ff & colorInt);
		color[3] = (0xff000000 & colorInt) >>> 24;
		return color;
	}

	public static float[] toFloatColor(int colorInt){
		float[] color = new float[]{255, 255, 255, 255};
		color[0] = (float) ((0x00ff0000 & colorInt) >> 16)/255;
		color[1] = (float) ((0x0000ff00 & colorInt) >> 8)/255;
		color[2] = (float) ((0x000000ff & colorInt))/255;
		color[3] = (float)((0xff000000 & colorInt) >> 24)/255;
		// The alpha slot is always returned as 1.0, so only r, g and b depend on the input.
		color[3] = 1.0f;
		return color;
	}

	public static void writeFile(Context context, String filename, String data) {
		File fileDir = Environment.getExternalStorageDirectory();
		File file = new File(fileDir, PATH_NAME);
		if (!file.exists()) {
			// mkdir creates only the last folder level, so this relies on the storage root already
			// existing.
			file.mkdir();
			Log.i("PROGRAM", "Created path " + file.getAbsolutePath() + " vs " + filename);
		}

		try {
			File outFile = new File(file, filename);
			// Opening FileWriter this way replaces any existing content rather than appending to
			// it.
			FileWriter fileWriter = new FileWriter(outFile);
			fileWriter.append(data);
			fileWriter.flush();
			fileWriter.close();
			Log.i("PROGRAM", "wrote file " + outFile.getAbsolutePath());
		} catch (Exception e) {
			Log.e("PROGRAM", "ERROR writing file " + file.getAbsolutePath() + "/" + filename + " " + e.getMessage());
			e.printStackTrace();
		}
	}
}
