/*
 * Fills Audio493317's track-info fields from an AudioItem's title and description alone, blanks
 * the artist, album, year and stream fields, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493317ShowTrackInfoRunnable implements Runnable {
    final Audio493317 audio;
    final AudioItem audioItem;

    Audio493317ShowTrackInfoRunnable(Audio493317 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is shown, the same order as in Audio493317TrackInfoLoadListener.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
