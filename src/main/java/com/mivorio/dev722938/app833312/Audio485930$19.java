/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev722938.app833312;

import android.widget.Toast;

final class Audio485930$19
  implements Runnable
{
  final Audio485930 activity;

  Audio485930$19(Audio485930 paramAudio485930)
  {
    this.activity = paramAudio485930;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
