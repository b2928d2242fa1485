package com.mivorio.dev710560.app928037;

final class Audio493330$18 implements Runnable {
  final Audio493330 audio;
  final AudioItem item;
  
  Audio493330$18(Audio493330 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio493330.resetTrackInfo(this.audio);
    // The dialog is prepared before the fields are filled here, while the loaded callback prepares
    // it after updating the views.
    Audio493330.prepareTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.name;
    // Shows the dialog with only the item's own title and description.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio493330.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
