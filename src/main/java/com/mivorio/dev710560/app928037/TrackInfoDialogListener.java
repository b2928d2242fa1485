package com.mivorio.dev710560.app928037;

final class TrackInfoDialogListener
implements TrackInfoListener
{
	final Audio493320 owner;
	final AudioItem item;

	TrackInfoDialogListener(Audio493320 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and fields reset before dialog 2 is shown, so no values from an
		// earlier track remain.
		this.owner.removeDialog(3);
		Audio493320.resetTrackInfo(this.owner);
		this.owner.title = this.item.c;
		if (trackInfo != null)
		{
			this.owner.artist = trackInfo.c;
			this.owner.album = trackInfo.d;
			this.owner.year = trackInfo.e;
		}
		else
		{
			// With no track info the fields are blanked so the dialog does not show the previous
			// track's values.
			this.owner.artist = "";
			this.owner.album = "";
			this.owner.year = "";
		}
		this.owner.shoutcast = "";
		this.owner.description = this.item.d;
		Audio493320.applyTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		Audio493320.refreshTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
