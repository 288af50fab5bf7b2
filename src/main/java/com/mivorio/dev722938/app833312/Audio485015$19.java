/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio485015$19 implements Runnable {
	final Audio485015 owner;

	Audio485015$19(Audio485015 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
