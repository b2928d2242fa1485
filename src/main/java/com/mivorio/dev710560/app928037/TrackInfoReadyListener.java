/*
 * Fills the owner's track info fields when info arrives and shows dialog 2. The title and
 * description come from the track, and artist, album and year come from trackInfo.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyListener implements TrackInfoCallback {
	
	final Audio493312 owner;
	final AudioItem track;

	TrackInfoReadyListener(Audio493312 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = track.title;
        // A null trackInfo still shows the dialog, with artist, album and year left as empty
        // strings.
        if (null != trackInfo) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
