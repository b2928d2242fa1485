/*
 * Fills the owner's track-info fields from the audio item alone: it copies title and description,
 * blanks artist, album, year and shoutcast, then refreshes and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoFallback implements Runnable
{
 final AudioItem item;
 final Audio493341 owner;

 TrackInfoFallback(final Audio493341 owner, final AudioItem item)
 {
  this.owner= owner;
  this.item= item;
 }

 @Override
 public final void run()
 {
  owner.removeDialog(3);
  owner.unregisterTrackInfoListener();
  owner.util();
  owner.trackInfoTitle= item.title;
  owner.trackInfoArtist= "";
  owner.trackInfoAlbum= "";
  owner.trackInfoYear= "";
  owner.trackInfoShoutcast= "";
  owner.trackInfoDescription= item.description;
  owner.refreshTrackInfo();
  owner.showingTrackInfo= true;
  owner.showDialog(2);
 }
}
