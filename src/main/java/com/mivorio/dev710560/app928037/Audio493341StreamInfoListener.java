/*
 * Passes loaded track info straight to owner.showTrackInfo; on a load error with code -3 or -1 it
 * records the failing string in owner.lastBadUrl, and other codes change nothing.
 */
package com.mivorio.dev710560.app928037;

final class LoaderDownloadListener implements TrackInfoLoader.DownloadListener2
{
 final AudioItem item;
 final Audio493341 owner;

 LoaderDownloadListener(final Audio493341 owner, final AudioItem item)
 {
  this.owner= owner;
  this.item= item;
 }


 @Override
 public final void onTrackInfoLoaded(TrackInfo2 info)
 {
  owner.showTrackInfo(item, info);
 }

 @Override
 public final void onLoadError(String str, int errorCode)
 {
  if ((errorCode == -3) || (errorCode == -1))
   owner.lastBadUrl= str;
 }
}
