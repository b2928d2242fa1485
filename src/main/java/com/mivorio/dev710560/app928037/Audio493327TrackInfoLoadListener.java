/*
 * Receives a finished tag lookup for one item and shows it in dialog 2. Dialog 3 goes first. Title
 * and description come from the item, and artist, album and year come from the TrackInfo, or are
 * blanked when it is null. The stream field is cleared and showingTrackInfo is set before
 * showDialog(2).
 */
package com.mivorio.dev710560.app928037;

final class Audio493327TrackInfoLoadListener implements TrackInfoCallback {
	final Audio493327 outer;
	final AudioItem item;
	Audio493327TrackInfoLoadListener(final Audio493327 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio493327.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio493327.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio493327.access$5500(outer);
		outer.showDialog(2);
	}
}
