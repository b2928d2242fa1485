/*
 * Fills track info when a lookup finishes: after removing dialog 3 and clearing state, it takes
 * the title and description from the item and the artist, album and year from info, or blanks them
 * when info is null. It then updates the views, sets showingTrackInfo and resets the views before
 * showing dialog 2; ShowTrackInfoRunnable resets them before updating instead.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio493300 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio493300 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio493300.clearTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio493300.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio493300.resetTrackInfoViews(audio);
		audio.showDialog(2);
	}
}
