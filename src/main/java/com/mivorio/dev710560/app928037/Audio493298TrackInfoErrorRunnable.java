/*
 * Closes dialog 3 on an Audio493298 and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493298TrackInfoErrorRunnable implements Runnable {
	final Audio493298 owner;
	
	Audio493298TrackInfoErrorRunnable(Audio493298 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
