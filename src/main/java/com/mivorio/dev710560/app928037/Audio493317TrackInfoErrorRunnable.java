/*
 * When run, closes dialog 3 and shows the track-info error message in a toast whose duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493317TrackInfoErrorRunnable implements Runnable {
    final Audio493317 audio;

    Audio493317TrackInfoErrorRunnable(Audio493317 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.error_getting_track_info, 1).show();
    }
}
