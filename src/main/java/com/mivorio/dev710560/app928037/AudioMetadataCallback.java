package com.mivorio.dev710560.app928037;

/**
 * Fills the track fields from fetched metadata, using empty strings when none came back, and then
 * starts the download.
 */
final class AudioMetadataCallback implements TrackInfoListener
{
	final Audio493337 audio;
	final AudioItem item;

	AudioMetadataCallback(Audio493337 audio, AudioItem item)
	{
		this.audio= audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopMediaPlayer();
		audio.trackTitle = item.title;
		// Title and URL always come from the item; only artist, album and genre depend on the
		// metadata.
		if(trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		audio.sendSHOULD_EXPAND_PLEASE();
		audio.downloadPending = true;
		audio.speedFix2();
		audio.showDialog(2);
	}
}
