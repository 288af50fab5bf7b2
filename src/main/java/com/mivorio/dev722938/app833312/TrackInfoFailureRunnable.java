/*
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable {
    final Audio485933 audio;

    TrackInfoFailureRunnable(Audio485933 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
