/*
 * Shows track info for an item from its title and description alone: removes dialog 3, clears the
 * state, resets the views, blanks artist, album, year and shoutcast, updates the views, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio493300 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio493300 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio493300.clearTrackInfoState(audio);
		Audio493300.resetTrackInfoViews(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio493300.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
