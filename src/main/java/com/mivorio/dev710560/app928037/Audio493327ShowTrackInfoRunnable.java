/*
 * Runs on the activity to swap dialog 3 for dialog 2 for an item without tags. The title and
 * description come from the item, and artist, album, year and the stream field are blanked.
 * showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev710560.app928037;

final class Audio493327ShowTrackInfoRunnable implements Runnable {
	final Audio493327 outer;
	final AudioItem item;
	Audio493327ShowTrackInfoRunnable(final Audio493327 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
		
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio493327.access$5300(outer);
		Audio493327.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio493327.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
