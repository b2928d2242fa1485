/*
 * Fills the screen's track fields from the item alone, leaving artist, album, year and shoutcast
 * empty, then refreshes the views, marks track info as shown and opens dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev710560.app928037;

final class Audio493345ShowTrackInfoTask implements Runnable {
	final Audio493345 audio;
	final AudioItem item;

	Audio493345ShowTrackInfoTask(Audio493345 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio493345.resetTrackInfo(audio);
		Audio493345.hideTrackControls(audio);
		audio.trackTitle = item.title;

		// No metadata is available here, so these stay empty.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Update the track information onscreen.
		Audio493345.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
