/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{
    final Audio493313 activity;

    TrackInfoErrorTask(Audio493313 audio493313)
    {
        activity = audio493313;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
