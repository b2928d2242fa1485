/*
 * Removes dialog 3, resets the activity's track fields, fills them from the lookup and the
 * AudioItem, then prepares and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493342TrackInfoListener implements TrackInfoTask.Listener {
	final Audio493342 audio;
	final AudioItem item;
	
	Audio493342TrackInfoListener(Audio493342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		// If every lookup value is null, the fields become empty strings; if any is non-null, all
		// four are copied as given, nulls included.
		if (title != null || album != null || artist != null || year != null) {
			audio.trackArtist = artist;
			audio.trackAlbum = album;
			audio.trackYear = year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
