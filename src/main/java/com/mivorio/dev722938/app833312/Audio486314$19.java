/*
 * Runnable that closes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio486314$19 implements Runnable
{
    Audio486314$19( Audio486314 activity )
    {
        super();
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        Toast.makeText(outer,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio486314 outer;
}
