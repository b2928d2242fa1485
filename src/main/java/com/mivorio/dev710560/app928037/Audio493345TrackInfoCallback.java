/*
 * Handles fetched track info for one item: it removes dialog 3, resets the fields, copies title
 * and description from the item and artist, album and year from the info, or empties them when
 * info is null, then refreshes the views, hides the track controls and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493345TrackInfoCallback implements TrackInfoCallback {
	final Audio493345 audio;
	final AudioItem item;

	Audio493345TrackInfoCallback(Audio493345 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	};

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);

		Audio493345.resetTrackInfo(audio);

		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else { // If no metadata could be retrieved.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Update the track information onscreen.
		Audio493345.updateTrackViews(audio);
		
		audio.showingTrackInfo = true;

		Audio493345.hideTrackControls(audio);
		// Show track info dialog.
		audio.showDialog(2);
	}
}
