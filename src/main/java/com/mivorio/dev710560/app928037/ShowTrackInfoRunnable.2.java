package com.mivorio.dev710560.app928037;

final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio493320 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio493320 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio493320.resetTrackInfo(this.owner);
		// The dialog is refreshed here before the fields are set, then shown with only the title
		// and description.
		Audio493320.refreshTrackInfoDialog(this.owner);
		this.owner.title = this.item.c;
		this.owner.artist = "";
		this.owner.album = "";
		this.owner.year = "";
		this.owner.shoutcast = "";
		this.owner.description = this.item.d;
		Audio493320.applyTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
