package com.mivorio.dev710560.app928037;

final class Audio493321$18 implements Runnable {
  final Audio493321 activity;
  
  final AudioItem item;
  
  Audio493321$18(Audio493321 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Does the same as the TrackInfoListener with a null info, but calls updateTrackTitlebar()
    // before filling the fields.
    this.activity.removeDialog(3);
    this.activity.stop();
    this.activity.updateTrackTitlebar();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    this.activity.updateTrackInfo();
    this.activity.infoPending = true;
    this.activity.showDialog(2);
  }
}
