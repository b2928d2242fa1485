/*
 * Shows track info for one AudioItem from its own fields. It closes dialog 3, resets the holder's
 * track-info state, sets the title and description, blanks artist, album, year and shoutcast,
 * marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493353ShowTrackInfoRunnable implements Runnable {
	final /* synthetic */ Audio493353 this$0;
	final /* synthetic */ AudioItem val$playable;

	Audio493353ShowTrackInfoRunnable(Audio493353 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$playable = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		// Unlike Audio493353TrackInfoLoadListener, the dialog is prepared before the fields are
		// filled; updateTrackInfoViews then refreshes the views.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$playable.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$playable.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
