/*
 * Fills the owner's track-info fields from a loaded TrackInfo plus the item's title and
 * description, then refreshes the views and shows the dialog. Unlike ShowTrackInfoRunnable, it
 * prepares the dialog after the fields are set.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio493331 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio493331 audio493331, AudioItem audioItem) {
        owner = audio493331;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        
        owner.resetTrackInfo();
        
        owner.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
