/*
 * Runnable that closes dialog 3 on the Audio493330 screen and shows a toast with duration 1,
 * Toast.LENGTH_LONG, reporting that track info could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class ClearTrackRunnable implements Runnable
{
  final Audio493330 audio;
 
  ClearTrackRunnable(Audio493330 paramAudio)
  {
    this.audio = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.error_getting_track_info, 1).show();
  }
}
