package com.mivorio.dev710560.app928037;

/**
 * Fills the activity's track-info fields from a lookup result and switches from dialog 3 to dialog
 * 2.
 */
final class TrackInfoResultListener implements TrackInfoListener {
	final Audio493350 activity;
	final AudioItem item;
	
	TrackInfoResultListener(Audio493350 audio493350, AudioItem item) {
		activity = audio493350;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty; the title
        // and description come from the item.
        if(trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // The fields are set before the dialog is updated and shown, so it displays the new
        // values.
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackInfo();
        activity.showDialog(2);
	}
}
