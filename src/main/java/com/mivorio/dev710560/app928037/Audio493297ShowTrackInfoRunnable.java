/*
 * Shows the track info dialog of an Audio493297 for an item without tag data. It closes dialog 3,
 * fills the info fields from the item's title and URI with every tag blank, and opens dialog 2.
 * Ids 3 and 2 are the same numbers Audio493307 uses for its spinner and its info dialog.
 */
package com.mivorio.dev710560.app928037;

final class Audio493297ShowTrackInfoRunnable implements Runnable {
    final Audio493297 audio;
    final AudioItem audioItem;

    Audio493297ShowTrackInfoRunnable(Audio493297 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the listener, this calls prepareTrackInfoDialog before filling the fields.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.infoTitle = this.audioItem.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoSource = this.audioItem.uri;
        this.audio.resetTrackInfoScroll();
        // trackInfoReady is set only after every field has its value, just before showDialog(2).
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
