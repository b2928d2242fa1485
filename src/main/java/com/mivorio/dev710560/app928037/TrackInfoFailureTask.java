/*
 * Runnable that removes dialog 3 on its owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    TrackInfoFailureTask(final Audio493336 owner) { this.owner = owner; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio493336 owner;
}
