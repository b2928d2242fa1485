package com.mivorio.dev710560.app928037;

/**
 * Fills the screen's track info fields for item from a tag lookup, then shows dialog 2.
 */
final class InfoCallback implements TrackInfoTask.Listener {
  final Audio493330 audio;
  final AudioItem item;
  
  InfoCallback(Audio493330 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    // Dialog 3 is dismissed before the track info dialog, dialog 2, is shown.
    this.audio.removeDialog(3);
    // A new track's info starts scrolled to the top, not where the last dialog was left.
    this.audio.trackInfoScrollY = 0;
    // The title and description come from the item itself; only artist, album and year depend on
    // the loaded tags. A tag the file lacks is null, which the dialog hides as it hides "".
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = artist;
    this.audio.trackInfoAlbum = album;
    this.audio.trackInfoYear = year;
    // Shoutcast is always blank here.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    // showDialog runs the screen's onPrepareDialog, which fills the dialog's views from the fields.
    this.audio.showDialog(2);
  }
}
