/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched; the 1
 * passed is Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio493338 owner;

    TrackInfoErrorRunnable(Audio493338 audio493338)
    {
        owner = audio493338;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
