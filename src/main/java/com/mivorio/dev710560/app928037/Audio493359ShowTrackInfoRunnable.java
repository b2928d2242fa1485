package com.mivorio.dev710560.app928037;

/**
 * Opens the track info dialog with only the item's title and description, clearing the other
 * fields first.
 */
final class Audio493359ShowTrackInfoRunnable implements Runnable {
	
	final Audio493359 this$0;
	final com.mivorio.dev710560.app928037.AudioItem val$item;
	
	Audio493359ShowTrackInfoRunnable(final Audio493359 this$0, final com.mivorio.dev710560.app928037.AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// The dialog is prepared before the fields are filled in; showDialog(2) then puts the
		// values in the views.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
