/*
 * Runnable that removes dialog 3 and shows dialog 2, filled with the AudioItem's own title and
 * description while the owner's artist, album, genre and comment fields are cleared.
 */
package com.mivorio.dev710560.app928037;

final class Audio493348ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio493348 owner;
	
	Audio493348ShowTrackInfoTask(Audio493348 host, AudioItem item) {
		owner = host;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = owner.trackAlbum = owner.trackGenre = owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
	}

}
