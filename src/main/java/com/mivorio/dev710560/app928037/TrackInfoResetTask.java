/*
 * Opens dialog 2 for an item with only its title and description, after removing dialog 3 and
 * clearing the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoResetTask implements Runnable {
    final AudioItem item;
    final Audio493302 audio;
    TrackInfoResetTask(Audio493302 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled; the views are refreshed
        // afterwards, before dialog 2 is shown.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

    }
}
