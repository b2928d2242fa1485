/*
 * Handles a track-info result by removing dialog 3, unregistering the listener, filling the
 * owner's fields from the item and the result, refreshing, and opening dialog 2. Unlike
 * TrackInfoFallback, it calls util() after the fields are set, not before.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyListener implements TrackInfoListener
{
 final AudioItem item;
 final Audio493341 owner;

 TrackInfoReadyListener(final Audio493341 owner, final AudioItem item)
 {
  this.owner= owner;
  this.item= item;
 }

 @Override
 public final void onTrackInfoReady(TrackInfo info)
 {
  owner.removeDialog(3);
  owner.unregisterTrackInfoListener();
  owner.trackInfoTitle= item.title;
  // A null result gives empty strings, not nulls, for artist, album and year.
  if (info != null)
  {
   owner.trackInfoArtist= info.artist;
   owner.trackInfoAlbum= info.album;
   owner.trackInfoYear= info.year;
  }
  else
  {
   owner.trackInfoArtist= "";
   owner.trackInfoAlbum= "";
   owner.trackInfoYear= "";
  }
  owner.trackInfoShoutcast= "";
  owner.trackInfoDescription= item.description;
  owner.refreshTrackInfo();
  owner.showingTrackInfo= true;
  owner.util();
  owner.showDialog(2);
 }
}
