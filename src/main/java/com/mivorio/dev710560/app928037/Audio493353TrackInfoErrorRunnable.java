/*
 * Closes dialog 3 on the given Audio493353 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493353TrackInfoErrorRunnable implements Runnable {
	final Audio493353 outer;

	Audio493353TrackInfoErrorRunnable(Audio493353 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
