/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and URL, with every other track
 * field blank.
 */
package com.mivorio.dev710560.app928037;

final class AudioTrackInfoRunnable implements Runnable {

    final Audio493347 audio;

    final AudioItem item;

    AudioTrackInfoRunnable(final Audio493347 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike AudioTrackInfoCallback, this prepares the dialog before any field is assigned.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.uri;
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
