/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio493324 owner;
	
	UnableToGetTrackInfoRunnable(Audio493324 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
