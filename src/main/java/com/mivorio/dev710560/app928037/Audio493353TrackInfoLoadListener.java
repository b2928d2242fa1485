/*
 * Turns a tag lookup result for one AudioItem into the info dialog. Dialog 3 closes and the
 * holder's state is reset. Title and description come from the item, artist, album and year come
 * from the TrackInfo, and then dialog 2 opens.
 */
package com.mivorio.dev710560.app928037;

final class Audio493353TrackInfoLoadListener implements TrackInfoListener {
	final /* synthetic */ Audio493353 this$0;
	final /* synthetic */ AudioItem val$playable;

	Audio493353TrackInfoLoadListener(Audio493353 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$playable = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.trackInfoTitle = this.val$playable.title;
		// A null TrackInfo still opens the dialog, with those three fields set to empty strings.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$playable.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
