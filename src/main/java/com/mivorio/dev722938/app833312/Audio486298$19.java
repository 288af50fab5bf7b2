/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio486298$19 implements Runnable {
	final Audio486298 audio;

	Audio486298$19(Audio486298 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
