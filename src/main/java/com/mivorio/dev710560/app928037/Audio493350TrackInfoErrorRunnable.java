/*
 * Removes dialog 3 and shows the error_getting_track_info string as a long toast on the activity.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493350TrackInfoErrorRunnable implements Runnable {
	final Audio493350 activity;
	
	Audio493350TrackInfoErrorRunnable(Audio493350 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	}
}
