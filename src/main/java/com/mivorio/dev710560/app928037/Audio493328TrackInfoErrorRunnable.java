/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493328TrackInfoErrorRunnable implements Runnable {
	final Audio493328 activity;
	
	Audio493328TrackInfoErrorRunnable(Audio493328 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	}
}
