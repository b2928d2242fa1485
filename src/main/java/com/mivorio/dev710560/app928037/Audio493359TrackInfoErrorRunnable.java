/*
 * Run when a track's info could not be fetched: removes the owner's dialog 3 and shows the error
 * as a long toast.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493359TrackInfoErrorRunnable implements Runnable {
    final Audio493359 owner;

    Audio493359TrackInfoErrorRunnable(final Audio493359 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.error_getting_track_info, 1).show();
    }
}
