/*
 * Closes dialog 3 on an Audio493297 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493297TrackInfoErrorRunnable implements Runnable {
    final Audio493297 audio;

    Audio493297TrackInfoErrorRunnable(Audio493297 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.error_getting_track_info, 1).show();
    }
}
