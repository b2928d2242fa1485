/*
 * Receives track metadata for one item, replaces dialog 3 with dialog 2, and fills the owning
 * activity's track fields from the results.
 */
package com.mivorio.dev710560.app928037;

final class AudioMetadataCallback implements TrackInfoTask.Listener
{
	final Audio493337 audio;
	final AudioItem item;

	AudioMetadataCallback(Audio493337 audio, AudioItem item)
	{
		this.audio= audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		// The four-value form delegates with a null genre.
		onTrackInfo(title, album, artist, year, null);
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year, String genre)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		// If any value came back, all three fields are copied as given, nulls included. Only when
		// all five are null are they set to empty strings. The title always comes from the item,
		// never from the metadata.
		if(title != null || album != null || artist != null || year != null || genre != null)
		{
			audio.trackArtist = artist;
			audio.trackAlbum = album;
			audio.trackGenre = genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		audio.downloadPending = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
