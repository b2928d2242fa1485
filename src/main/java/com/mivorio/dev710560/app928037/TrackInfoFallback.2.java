/*
 * Shows dialog 2 using only the track's own title and description, with artist, album, year and
 * shoutcast set to empty strings, and marks the owner as showing track info.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoFallback implements Runnable {

	final Audio493312 owner;
	final AudioItem track;

	TrackInfoFallback(Audio493312 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
        owner.trackInfoArtist =
        		owner.trackInfoAlbum =
        		owner.trackInfoYear =
        		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
