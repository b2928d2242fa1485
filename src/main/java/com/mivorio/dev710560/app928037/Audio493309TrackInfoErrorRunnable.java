/*
 * Removes dialog 3 from the Audio493309 activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493309TrackInfoErrorRunnable implements Runnable {
	final Audio493309 activity;
	Audio493309TrackInfoErrorRunnable(Audio493309 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {			
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
