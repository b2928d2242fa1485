package com.mivorio.dev710560.app928037;

/**
 * Shows track info from the item alone, clearing every field except title and description.
 */
final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio493348 owner;
	
	ShowTrackInfoTask(Audio493348 host, AudioItem i) {
		owner = host;
		item = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio493348.access$5300(owner);
		Audio493348.access$5500(owner);
		owner.trackTitle = item.title;
		// Clears artist, album, genre and comment so nothing from an earlier track is carried
		// over.
		owner.trackArtist = owner.trackAlbum = owner.trackGenre = owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio493348.access$5100(owner);
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
	}

}
