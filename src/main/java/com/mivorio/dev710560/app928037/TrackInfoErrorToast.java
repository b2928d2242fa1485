/*
 * Runnable that closes dialog 3 on the owner, then shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoErrorToast implements Runnable {

  final com.mivorio.dev710560.app928037.Audio493304 owner;

  TrackInfoErrorToast(Audio493304 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    android.widget.Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
