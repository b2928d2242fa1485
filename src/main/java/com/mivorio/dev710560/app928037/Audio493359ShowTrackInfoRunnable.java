package com.mivorio.dev710560.app928037;

/**
 * Opens the track info dialog with only the item's title and description, clearing the other
 * fields first.
 */
final class Audio493359ShowTrackInfoRunnable implements Runnable {
	
	final Audio493359 owner;
	final AudioItem item;
	
	Audio493359ShowTrackInfoRunnable(final Audio493359 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed and the fields reset before anything is filled in, the same order
		// the load listener keeps.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// The dialog is prepared before the fields are filled in; showDialog(2) then puts the
		// values in the views.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and stream fields are always shown blank for this item.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
