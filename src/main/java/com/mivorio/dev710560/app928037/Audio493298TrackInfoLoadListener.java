/*
 * Turns a TrackInfo result for one item into the Audio493298 info dialog. A null result blanks
 * artist, album and year, while the title and description always come from the item. Unlike the
 * runnable, access$5500 runs here only after the fields and trackInfoShown are set.
 */
package com.mivorio.dev710560.app928037;

final class Audio493298TrackInfoLoadListener implements TrackInfoCallback {
	final Audio493298 owner;
	final AudioItem item;
	
	Audio493298TrackInfoLoadListener(Audio493298 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio493298.access$5300(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio493298.access$5100(owner);
		owner.trackInfoShown = true;
		Audio493298.access$5500(owner);
		owner.showDialog(2);
	}
}
