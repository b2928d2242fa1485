/*
 * Callback that closes dialog 3, fills the owner's track info from a TrackInfo result plus the
 * item's title and description, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyCallback implements com.mivorio.dev710560.app928037.TrackInfoCallback {

  final com.mivorio.dev710560.app928037.Audio493304 owner;
  final com.mivorio.dev710560.app928037.AudioItem item;

  TrackInfoReadyCallback(Audio493304 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    this.owner.removeDialog(3);
    com.mivorio.dev710560.app928037.Audio493304.access$5300(this.owner);

    this.owner.trackInfoTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year set to empty strings;
    // the shoutcast field is blank in both cases.
    if (ti != null) {
      this.owner.trackInfoArtist = ti.artist;
      this.owner.trackInfoAlbum = ti.album;
      this.owner.trackInfoYear = ti.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    com.mivorio.dev710560.app928037.Audio493304.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    com.mivorio.dev710560.app928037.Audio493304.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
