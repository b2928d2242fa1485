package com.mivorio.dev710560.app928037;

final class Audio493330$17 implements TrackInfoCallback {
  final Audio493330 audio;
  final AudioItem item;
  
  Audio493330$17(Audio493330 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed before the track info dialog, dialog 2, is shown.
    this.audio.removeDialog(3);
    Audio493330.resetTrackInfo(this.audio);
    // The title and description come from the item itself; only artist, album and year depend on
    // the loaded info.
    this.audio.trackInfoTitle = this.item.name;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // A null track info clears the fields to empty strings, so older values are not shown.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio493330.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio493330.prepareTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
