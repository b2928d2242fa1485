/*
 * Rebuilds the track-info dialog for one AudioItem: it removes dialog 3, resets and prepares the
 * info, takes title and description from the item, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493354_RefreshRunnable
  implements Runnable
{
  final Audio493354 outer;
  final AudioItem item;

  Audio493354_RefreshRunnable(Audio493354 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
