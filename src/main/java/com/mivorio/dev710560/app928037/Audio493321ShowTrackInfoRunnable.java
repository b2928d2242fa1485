/*
 * Runs on the activity to swap the progress dialog (id 3) for the info dialog (id 2) when no tags
 * are available. It calls the activity's reset and prepare steps first. It then fills only the
 * item's title and address, blanks the other info fields, and sets infoPending before
 * showDialog(2).
 */
package com.mivorio.dev710560.app928037;

final class Audio493321ShowTrackInfoRunnable implements Runnable {
  final Audio493321 activity;
  
  final AudioItem item;
  
  Audio493321ShowTrackInfoRunnable(Audio493321 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Does the same as the TrackInfoTask.Listener with no tags, but calls prepareTrackInfoDialog()
    // before filling the fields.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.uri;
    this.activity.infoPending = true;
    this.activity.showDialog(2);
  }
}
