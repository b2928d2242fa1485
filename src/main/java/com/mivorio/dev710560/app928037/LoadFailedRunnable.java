/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description, setting artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev710560.app928037;

final class LoadFailedRunnable implements Runnable {
	final Audio493342 audio;
	final AudioItem item;
	
	LoadFailedRunnable(Audio493342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
