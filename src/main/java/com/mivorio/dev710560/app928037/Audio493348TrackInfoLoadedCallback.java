/*
 * Takes the result of a tag lookup for one AudioItem and hands it to the Audio493348 host: it
 * removes dialog 3, copies the tags into the host's track fields and shows dialog 2. The
 * four-argument callback forwards with a null genre, so both forms run the same code.
 */
package com.mivorio.dev710560.app928037;

final class Audio493348TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio493348 owner;
	
	Audio493348TrackInfoLoadedCallback(Audio493348 host, AudioItem item) {
		owner = host;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		onTrackInfo(title, album, artist, year, null);
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year, String genre) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The title tag only counts in the presence test below; the shown title always comes from
		// the playlist item, and the year tag is not stored.
		owner.trackTitle = item.title;
		if (title != null || album != null || artist != null || year != null || genre != null) {
			owner.trackArtist = artist; owner.trackAlbum = album; owner.trackGenre = genre;
		} else {
			// Without any tag, the artist, album and genre fields are blanked so values from an
			// earlier track are not shown.
			owner.trackArtist = owner.trackAlbum = owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackInfoAvailable = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
