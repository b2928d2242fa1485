package com.mivorio.dev710560.app928037;

/**
 * Shows the track info dialog for one item once track info arrives, closing dialog 3 first.
 */
final class Audio493354_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio493354 outer;
  final AudioItem item;

  Audio493354_TrackInfoCallback(Audio493354 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.hideTrackInfoProgress();
    this.outer.trackInfoTitle = this.item.title;

    // With no track info, the artist, album and year fields are cleared so values from the
    // previous track do not show.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }

    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoDisplay();
    // Marked as showing before the display reset and before dialog 2 opens.
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoDisplay();
    this.outer.showDialog(2);
  }
}
