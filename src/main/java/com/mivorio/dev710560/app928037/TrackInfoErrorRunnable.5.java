/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio493331 owner;
    
    TrackInfoErrorRunnable(Audio493331 audio493331) {
        owner = audio493331;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
