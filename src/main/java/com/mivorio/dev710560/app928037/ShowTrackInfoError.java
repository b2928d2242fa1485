/*
 * Runnable that removes dialog 3 and tells the user with a long toast that track info could not be
 * got.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class ShowTrackInfoError
    implements Runnable
{
    final Audio493322 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ShowTrackInfoError(Audio493322 activity)
    {
        this.activity = activity;
    }
}
