package com.mivorio.dev710560.app928037;

import android.widget.Toast;

/**
 * Posted when a track info lookup fails. It ends dialog 3 and shows a long toast, and dialog 2 is
 * not opened.
 */
final class Audio493321TrackInfoErrorRunnable implements Runnable {
  final Audio493321 activity;
  
  Audio493321TrackInfoErrorRunnable(Audio493321 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Only the dialog is removed. The lookup state and the info fields are left as they are.
    Toast.makeText(this.activity, R.string.error_getting_track_info, 1).show();
  }
}
