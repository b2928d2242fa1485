package com.mivorio.dev710560.app928037;

final class Audio493342$17 implements TrackInfoCallback {
	final Audio493342 audio;
	final AudioItem item;
	
	Audio493342$17(Audio493342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, then dialog 2 is shown once the track fields are filled in.
		audio.removeDialog(3);
		Audio493342.access$5300(audio);
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			// Without track info the fields are cleared to empty strings, so values from a
			// previous track never show for this one.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio493342.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio493342.access$5500(audio);
		audio.showDialog(2);
	}
}
