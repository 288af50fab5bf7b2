package com.mivorio.dev722938.app833312;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not part of this build): it accepts the screens' calls and shows
 * nothing.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would place an ad of the given position into the layout; shows nothing. */
	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPosition position) {
		Log.d("AdManager", "no ad service: " + position + " ad for " + activity.getClass().getSimpleName());
	}

	/** Would resume the ads paused with the screen; there are none. */
	public static void resume() {
	}
}
