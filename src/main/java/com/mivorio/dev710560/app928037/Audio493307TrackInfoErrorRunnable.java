/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the context.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493307TrackInfoErrorRunnable
	implements Runnable {
	
	Audio493307TrackInfoErrorRunnable (Audio493307 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run () {
		owner.removeDialog (3);
		Toast.makeText (owner, com.mivorio.dev710560.app928037.R.string.error_getting_track_info, Toast.LENGTH_LONG).show ();
	}
	
	final Audio493307 owner;
}
