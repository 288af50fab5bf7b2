/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio486307$19 implements Runnable {

	final Audio486307 outer;

	Audio486307$19(Audio486307 audio486307) {
		super();
		this.outer = audio486307;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, 1).show();
	}
}
