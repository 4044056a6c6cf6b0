/*
 * Reads package data from the PackageManager: this app's version name, and whether a package with
 * a given name is installed on the device.
 */
package com.melsavan.mi.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/** 手机与应用信息 */
public class HandSetInfoUtil {

	/** 本应用的 versionName */
	public static String appVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("HandSetInfoUtil", "own package not found", e);
			// Returns an empty string rather than null when the app's own package cannot be looked
			// up.
			return "";
		}
	}

	/** 设备上是否装有该包名的应用 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Only whether the lookup succeeds matters; the returned info is discarded.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
