/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493348TrackInfoFailedTask implements Runnable {

	private final Audio493348 owner;
	
	Audio493348TrackInfoFailedTask(Audio493348 host) {
		owner = host;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.error_getting_track_info, 1).show();
		
	}

}
