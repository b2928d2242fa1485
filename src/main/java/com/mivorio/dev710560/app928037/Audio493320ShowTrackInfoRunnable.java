/*
 * Runnable that fills the owner's track info from the AudioItem alone, blanks artist, album, year
 * and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493320ShowTrackInfoRunnable
implements Runnable
{
	final Audio493320 owner;
	final AudioItem item;

	Audio493320ShowTrackInfoRunnable(Audio493320 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.title = this.item.title;
		this.owner.artist = "";
		this.owner.album = "";
		this.owner.year = "";
		this.owner.shoutcast = "";
		this.owner.description = this.item.description;
		// The fields are applied before showingTrackInfo is set and the dialog is shown.
		this.owner.applyTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
