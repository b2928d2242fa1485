/*
 * When track info cannot be fetched, removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio493300 audio;
	
	TrackInfoFailedRunnable(Audio493300 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
