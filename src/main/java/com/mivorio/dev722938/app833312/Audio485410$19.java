/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track info
 * is unavailable.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio485410$19 implements Runnable {
    final Audio485410 outer;

    Audio485410$19(Audio485410 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
