package com.mivorio.dev710560.app928037;

/**
 * Fills the activity's info fields from a tag lookup for the item captured at construction, then
 * swaps progress dialog 3 for info dialog 2.
 */
final class Audio493321TrackInfoLoadListener implements TrackInfoTask.Listener {
  final Audio493321 activity;
  
  final AudioItem item;
  
  Audio493321TrackInfoLoadListener(Audio493321 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    // The four-tag form forwards with a null genre. year is only tested for presence and is never
    // stored in an info field.
    onTrackInfo(title, album, artist, year, null);
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year, String genre) {
    // The dialog is removed and the lookup state cleared before the info fields are filled.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.infoTitle = this.item.title;
    // A result with no tags at all still shows the dialog, with empty artist, album and genre.
    if (title != null || album != null || artist != null || year != null || genre != null) {
      // A tagged result copies artist, album and genre as given, so any of them may still be null
      // here.
      this.activity.infoArtist = artist;
      this.activity.infoAlbum = album;
      this.activity.infoGenre = genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    } 
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.uri;
    // Set before prepareTrackInfoDialog() and showDialog(2).
    this.activity.infoPending = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
