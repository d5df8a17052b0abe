/*
 * Helpers for the about screen. getVersionApp reads the app's own version name from the package
 * manager and returns an empty string when the lookup fails. connectContact opens a mail composer
 * addressed to CONTACT_MAIL through an ACTION_SENDTO mailto intent; when no app handles it, it
 * logs instead of crashing.
 */
package com.jaldalor.cpuinformation.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppInfoUtil {

	public static final String CONTACT_MAIL = "contact@appstudio.example";

	public static String getVersionApp(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void connectContact(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CONTACT_MAIL));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();   // no mail app on the device
		}
	}
}
