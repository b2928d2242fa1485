/*
 * Closes the track-info loading dialog and shows a long error toast; it touches the UI, so it runs
 * on the main thread.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493311TrackInfoErrorToast implements Runnable {
    final private Audio493311 mActivity;
    
    Audio493311TrackInfoErrorToast(Audio493311 activity) {
        mActivity = activity;
    }
    
	@Override
	public final void run() {
		// dialog 3 shows the loading state
		mActivity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(mActivity, R.string.error_getting_track_info, 1).show();
	}
}
