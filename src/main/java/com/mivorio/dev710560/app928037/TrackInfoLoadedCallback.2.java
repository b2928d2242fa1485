package com.mivorio.dev710560.app928037;

/**
 * Fills the owner's track fields from loaded info and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio493348 owner;
	
	TrackInfoLoadedCallback(Audio493348 host, AudioItem i) {
		owner = host;
		item = i;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio493348.access$5300(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist; owner.trackAlbum = trackInfo.album; owner.trackGenre = trackInfo.genre;
		} else {
			// Without track info, the artist, album and genre fields are blanked so values from an
			// earlier track are not shown.
			owner.trackArtist = owner.trackAlbum = owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio493348.access$5100(owner);
		owner.trackInfoAvailable = true;
		Audio493348.access$5500(owner);
		owner.showDialog(2);
	}
}
