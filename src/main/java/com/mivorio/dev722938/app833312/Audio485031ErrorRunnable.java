/*
 * Removes dialog 3 from the owning activity, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio485031ErrorRunnable implements Runnable {
	final Audio485031 owner;

	Audio485031ErrorRunnable(Audio485031 owner) {
		this.owner = owner;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
