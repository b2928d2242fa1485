/*
 * Closes progress dialog 3 and shows a long error toast, for a track-info lookup that produced no
 * result.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493315TrackInfoErrorRunnable implements Runnable {
    private final Audio493315 audio;

    Audio493315TrackInfoErrorRunnable(Audio493315 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
    }
}
