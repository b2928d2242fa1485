/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio493302 audio;
    TrackInfoErrorTask(Audio493302 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
