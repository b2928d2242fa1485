/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the track-info error
 * string.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493320TrackInfoErrorRunnable
implements Runnable
{
	final Audio493320 owner;

	Audio493320TrackInfoErrorRunnable(Audio493320 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	}
}
