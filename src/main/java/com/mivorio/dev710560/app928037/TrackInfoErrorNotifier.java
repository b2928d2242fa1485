/*
 * Runnable that closes dialog 3 and shows a long toast reporting that the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio493358 audio;

    TrackInfoErrorNotifier(Audio493358 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
    }
}
