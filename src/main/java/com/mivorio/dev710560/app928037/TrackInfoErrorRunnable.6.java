/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * Audio493332 context.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio493332 audio;

	TrackInfoErrorRunnable(Audio493332 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
