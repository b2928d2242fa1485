package com.mivorio.dev710560.app928037;

/**
 * Fills the activity's track-info fields from a lookup result and switches from dialog 3 to dialog
 * 2.
 */
final class TrackInfoResultListener implements TrackInfoTask.Listener {
	final Audio493350 activity;
	final AudioItem item;
	
	TrackInfoResultListener(Audio493350 audio493350, AudioItem item) {
		activity = audio493350;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		onTrackInfo(title, album, artist, year, null);
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year, String genre) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.infoTitle = item.title;
        // A result with all tags null still opens the dialog, with artist, album and genre left
        // empty; the title and description come from the item.
        if(title != null || album != null || artist != null || year != null || genre != null) {
            activity.infoArtist = artist;
            activity.infoAlbum = album;
            activity.infoGenre = genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // The fields are set before the dialog is shown, so it displays the new values.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
	}
}
