/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio493316 activity;

	TrackInfoErrorTask(Audio493316 activity2) {
		this.activity = activity2;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
