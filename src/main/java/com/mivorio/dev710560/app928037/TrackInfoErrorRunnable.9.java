/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
    final Audio493352 activity;

    TrackInfoErrorRunnable(Audio493352 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
