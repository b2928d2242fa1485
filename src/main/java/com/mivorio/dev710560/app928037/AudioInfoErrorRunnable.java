/*
 * Closes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable 
{
	final Audio493337 audio;

	AudioInfoErrorRunnable(Audio493337 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	}
}
