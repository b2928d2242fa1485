package com.mivorio.dev710560.app928037;

/**
 * When track info arrives, this fills the owner's info fields and swaps dialog 3 for dialog 2.
 */
final class Audio493307$17
	implements TrackInfoCallback {
	
	Audio493307$17 (Audio493307 audio493307, AudioItem audioitem3) {
		owner = audio493307;
		item = audioitem3;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackinfo) {
		owner.removeDialog (3);
		Audio493307.access$5300 (owner);
		owner.infoTitle = item.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio493307.access$5100 (owner);
		// This is set before dialog 2 is shown, so the dialog sees the info as ready.
		owner.trackInfoReady = true;
		Audio493307.access$5500 (owner);
		owner.showDialog (2);
	}
	
	final Audio493307 owner;
	final AudioItem item;
}
