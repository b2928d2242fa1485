/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493354_ToastRunnable
  implements Runnable
{
  final Audio493354 outer;

  Audio493354_ToastRunnable(Audio493354 audio)
  {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
  }
}
