/*
 * Runnable that replaces dialog 3 on the Audio493330 screen with track-info dialog 2. It fills the
 * title and description from the AudioItem and blanks the artist, album, year and Shoutcast
 * fields.
 */
package com.mivorio.dev710560.app928037;

final class Audio493330TrackInfoFailedRunnable implements Runnable {
  final Audio493330 audio;
  final AudioItem item;
  
  Audio493330TrackInfoFailedRunnable(Audio493330 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    // Empty strings rather than null, so no earlier track's values remain in the fields the dialog
    // reads.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    // showDialog runs the screen's onPrepareDialog, which fills the dialog's views from the fields.
    this.audio.showDialog(2);
  }
}
