/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio486319$19 implements Runnable
{
    final Audio486319 this$0;

    Audio486319$19(final Audio486319 audio486319App) {
        this.this$0 = audio486319App;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
