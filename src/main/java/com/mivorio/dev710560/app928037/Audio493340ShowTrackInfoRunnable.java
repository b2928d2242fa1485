/*
 * When run, replaces the outer activity's dialog 3 with dialog 2 for one captured AudioItem. The
 * track-info fields are filled from that item alone: title and description come from it, and every
 * tag field is blank.
 */
package com.mivorio.dev710560.app928037;

final class Audio493340ShowTrackInfoRunnable
implements Runnable {
    final Audio493340 outer;
    final AudioItem val$item;

    Audio493340ShowTrackInfoRunnable(Audio493340 audio493340, AudioItem audioItem) {
        this.outer = audio493340;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio493340.access$5300(this.outer);
        Audio493340.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        // Artist, album, year and shoutcast get empty strings rather than null, because this path
        // has no tag data at all.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio493340.access$5100(this.outer);
        // The flag is set before showDialog(2), so it is already true while the dialog is being
        // created and prepared.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
