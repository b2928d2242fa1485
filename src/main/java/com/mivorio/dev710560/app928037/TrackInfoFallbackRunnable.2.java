/*
 * Fills the track-info fields of Audio493332 for one AudioItem when no lookup result is used:
 * artist, album, year and shoutcast become empty strings, title and description come from the
 * item, then dialog 2 is shown.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio493332 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio493332 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio493332.access$5300(audio);
		Audio493332.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio493332.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
