package com.mivorio.dev710560.app928037;

final class Audio493321$17 implements TrackInfoListener {
  final Audio493321 activity;
  
  final AudioItem item;
  
  Audio493321$17(Audio493321 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo info) {
    // The dialog is removed and playback stopped before the info fields are filled.
    this.activity.removeDialog(3);
    this.activity.stop();
    this.activity.infoTitle = this.item.title;
    // A null info still shows the dialog, with empty artist, album and genre.
    if (info != null) {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoGenre = info.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    } 
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    this.activity.updateTrackInfo();
    // Set after updateTrackInfo() and before the title bar update and showDialog(2).
    this.activity.infoPending = true;
    this.activity.updateTrackTitlebar();
    this.activity.showDialog(2);
  }
}
