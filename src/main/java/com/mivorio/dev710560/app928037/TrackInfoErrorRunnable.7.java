package com.mivorio.dev710560.app928037;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio493347 audio;

    TrackInfoErrorRunnable(final Audio493347 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
