/*
 * Fills the owner's track-info fields from the audio item alone: title and description come from
 * the item, while artist, album, genre and comment are blanked. It then marks the info ready and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493307ShowTrackInfoRunnable
	implements Runnable {
	
	Audio493307ShowTrackInfoRunnable (Audio493307 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void run () {
		owner.removeDialog (3);
		owner.resetTrackInfo ();
		owner.prepareTrackInfoDialog ();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.prepareTrackInfoDialog ();
		// Set only after every field is filled, just before the dialog opens.
		owner.trackInfoReady = true;
		owner.showDialog (2);
	}
	
	final Audio493307 owner;
	final AudioItem item;
}
