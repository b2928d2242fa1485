/*
 * Shows the Audio493298 track info dialog for an item without tag data. After closing dialog 3 and
 * calling access$5300 and access$5500, it fills the title and description from the item and blanks
 * every tag. It then calls access$5100, sets trackInfoShown and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493298ShowTrackInfoRunnable implements Runnable {
	final Audio493298 owner;
	final AudioItem item;
	
	Audio493298ShowTrackInfoRunnable(Audio493298 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	 @Override
	 public final void run() {
			owner.removeDialog(3);
			Audio493298.access$5300(owner);
			Audio493298.access$5500(owner);
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoComment = "";
			owner.infoDescription = item.description;
			Audio493298.access$5100(owner);
			owner.trackInfoShown = true;
			owner.showDialog(2);
		}
}
