/*
 * Fills the owner's track-info fields from the item and the fetched metadata, then shows dialog 2
 * after removing dialog 3. With null metadata, artist, album and year become empty strings; the
 * Shoutcast field is cleared on every call.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDialogCallback implements MetadataCallback
{
	final Audio493324 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio493324 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        
        // Clear...
        owner.clearTrackInfo();
        
        // Set up track info...
        owner.trackInfoTitle = item.title;
        if (metadata != null)
        {
	        owner.trackInfoArtist = metadata.artist;
	        owner.trackInfoAlbum = metadata.album;
	        owner.trackInfoYear = metadata.year;
	    }
	    else
	    {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Show track info
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;        
		owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
