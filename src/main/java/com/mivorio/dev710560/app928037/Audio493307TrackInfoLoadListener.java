/*
 * Turns a track-info lookup result into the owner's info fields and shows dialog 2; the
 * four-argument callback delegates here with a null genre.
 */
package com.mivorio.dev710560.app928037;

final class Audio493307TrackInfoLoadListener
	implements TrackInfoTask.Listener {
	
	Audio493307TrackInfoLoadListener (Audio493307 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo (String title, String album, String artist, String year) {
		onTrackInfo (title, album, artist, year, null);
	}
	
	@Override
	public final void onTrackInfo (String title, String album, String artist, String year, String genre) {
		owner.removeDialog (3);
		owner.resetTrackInfo ();
		owner.infoTitle = item.title;
		// If any value is non-null, artist, album and genre take the returned values as they are,
		// so some may still be null; only when all five are null do they become empty strings. The
		// title always comes from the item.
		if (title != null || album != null || artist != null || year != null || genre != null) {
			owner.infoArtist = artist;
			owner.infoAlbum = album;
			owner.infoGenre = genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.prepareTrackInfoDialog ();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog ();
		owner.showDialog (2);
	}
	
	final Audio493307 owner;
	final AudioItem item;
}
