/*
 * Runnable that shows track info for one AudioItem with no lookup data: after closing dialog 3 and
 * the progress dialog, it keeps the item's title and description, empties the other fields,
 * rebuilds the map and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoFallback implements Runnable {
	final Audio493318 outer;
	final AudioItem item;
	
	TrackInfoFallback(Audio493318 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoProgressDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfoMap();
		outer.showingTrackInfo = true;
		outer.updateTrackInfo();
		outer.showDialog(2);
	}
}
