/*
 * Resets the owner's track info to the selected item's title and URL, with empty artist, album,
 * genre and comment, marks a download pending, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class AudioResetRunnable implements Runnable
{
	final Audio493337 audio;
	final AudioItem item;

	AudioResetRunnable(Audio493337 audioService, AudioItem selectedItem)
	{
		this.audio = audioService;
		this.item = selectedItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackGenre = "";
    	audio.trackComment = "";
    	audio.trackUrl = item.uri;
    	audio.downloadPending = true;
		audio.showDialog(2);
	}
}
