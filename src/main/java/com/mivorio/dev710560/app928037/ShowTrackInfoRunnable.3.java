/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared.
 */
package com.mivorio.dev710560.app928037;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio493331 owner;
    final AudioItem item;
    
	ShowTrackInfoRunnable(Audio493331 audio493331, AudioItem audioItem) {
        owner = audio493331;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        owner.resetTrackInfo();
        
        owner.prepareTrackInfoDialog();
        
        // The fields are set after prepareTrackInfoDialog and pushed to the views by
        // updateTrackInfoViews before the dialog is shown.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
