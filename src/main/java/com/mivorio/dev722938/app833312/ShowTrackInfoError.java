/*
 * Closes dialog 3 on the given Audio486322 and shows a long toast saying that track info could not
 * be obtained.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    private final Audio486322 audio;

    ShowTrackInfoError(Audio486322 a) {
        audio = a;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
