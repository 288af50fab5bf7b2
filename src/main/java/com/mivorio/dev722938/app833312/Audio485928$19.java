/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev722938.app833312;

final class Audio485928$19 implements Runnable {
    Audio485928$19(Audio485928 edtdownload) {
        outer = edtdownload;
    }

    public final void run() {
        outer.removeDialog(3);

        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    private final Audio485928 outer;
}
