/*
 * Removes dialog 3 of Audio493301 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio493301 this$0;

    TrackInfoFailedTask(Audio493301 audio493301) {
        this.this$0 = audio493301;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
