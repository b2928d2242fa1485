/*
 * Closes dialog 3 on an Audio493305 and shows a long toast, duration 1 being Toast.LENGTH_LONG,
 * saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

 final class Audio493305TrackInfoErrorRunnable
  implements Runnable
{
    final Audio493305 audio;

    Audio493305TrackInfoErrorRunnable(Audio493305 audio)
    {
        this.audio = audio;
    }

    @Override
	public final void run()
    {
        audio.removeDialog(3);


        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
