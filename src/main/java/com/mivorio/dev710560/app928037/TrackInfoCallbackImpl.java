/*
 * Copies a track-info lookup result for one AudioItem into the track-info fields of Audio493332,
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoCallbackImpl
		implements TrackInfoCallback {
	final Audio493332 audio;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio493332 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		Audio493332.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result still leads to the dialog, with artist, album and year set to empty
		// strings; title and description come from the item either way.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio493332.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio493332.access$5500(audio);
		audio.showDialog(2);
	}
}
