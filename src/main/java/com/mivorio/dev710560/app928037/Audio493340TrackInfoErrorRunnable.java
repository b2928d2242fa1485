/*
 * When run, removes the outer activity's dialog 3 and shows the unable_to_get_track_info message
 * as a long toast (duration 1 is Toast.LENGTH_LONG).
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493340TrackInfoErrorRunnable
implements Runnable {
    final Audio493340 outer;

    Audio493340TrackInfoErrorRunnable(Audio493340 audio493340) {
        this.outer = audio493340;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
