/*
 * Runnable that closes dialog 3, fills the owner's track info with only the item's title and
 * description, leaving the other fields empty, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class FallbackTrackInfoTask implements Runnable {

  final com.mivorio.dev710560.app928037.Audio493304 owner;
  final com.mivorio.dev710560.app928037.AudioItem item;

  FallbackTrackInfoTask(Audio493304 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    com.mivorio.dev710560.app928037.Audio493304.access$5300(this.owner);
    // Here access$5500 runs before the fields are filled, whereas TrackInfoReadyCallback calls it
    // after them.
    com.mivorio.dev710560.app928037.Audio493304.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    com.mivorio.dev710560.app928037.Audio493304.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
