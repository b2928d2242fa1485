/*
 * TrackInfoTask listener that fills the owner's track fields from the reported values and the
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDialogListener
implements TrackInfoTask.Listener
{
	final Audio493320 owner;
	final AudioItem item;

	TrackInfoDialogListener(Audio493320 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// The displayed title always comes from the item; the title argument only takes part in
		// the test below.
		this.owner.title = this.item.title;
		// If any one of the four values is non-null, all three fields are copied as given, nulls
		// included; only an all-null result blanks them.
		if (title != null || album != null || artist != null || year != null)
		{
			this.owner.artist = artist;
			this.owner.album = album;
			this.owner.year = year;
		}
		else
		{
			this.owner.artist = "";
			this.owner.album = "";
			this.owner.year = "";
		}
		this.owner.shoutcast = "";
		this.owner.description = this.item.description;
		this.owner.applyTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
