/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * Shoutcast empty; unlike the metadata callback, it prepares the dialog before setting the fields.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio493324 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio493324 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;        
		owner.showDialog(2);
	}
}
