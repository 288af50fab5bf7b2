package com.mivorio.dev722938.app833312;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** Resource id of the app's name (its label in the manifest). */
	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name, from its name resource. */
	public static String getAppName(Context context, int nameRes) {
		return context.getString(nameRes);
	}
}
