package com.mivorio.dev710560.app928037;

/**
 * Shows the track info dialog for one item once track info arrives, closing dialog 3 first.
 */
final class Audio493354_TrackInfoCallback
  implements TrackInfoTask.Listener
{
  final Audio493354 outer;
  final AudioItem item;

  Audio493354_TrackInfoCallback(Audio493354 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;

    // With no tags at all, the artist, album and year fields are cleared so values from the
    // previous track do not show.
    if (title != null || album != null || artist != null || year != null)
    {
      this.outer.trackInfoArtist = artist;
      this.outer.trackInfoAlbum = album;
      this.outer.trackInfoYear = year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }

    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Marked as showing before the dialog is prepared and before dialog 2 opens.
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
