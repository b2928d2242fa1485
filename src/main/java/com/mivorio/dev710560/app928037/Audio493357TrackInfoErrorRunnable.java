/*
 * Runnable that removes dialog 3 from the Audio493357 activity and then shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493357TrackInfoErrorRunnable implements Runnable {
    final Audio493357 audio;

    Audio493357TrackInfoErrorRunnable(Audio493357 audio) {
        this.audio = audio;
        
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
