/*
 * Removes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG, saying the track info
 * could not be fetched.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio485413$19 implements Runnable {
	final Audio485413 audio;
	Audio485413$19(Audio485413 context) {
		audio = context;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
