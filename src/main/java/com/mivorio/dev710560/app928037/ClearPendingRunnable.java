/*
 * Removes dialog 3 and shows the error_getting_track_info string as a long toast.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class ClearPendingRunnable implements Runnable {
	final Audio493342 audio;
	
	ClearPendingRunnable(Audio493342 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.error_getting_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
