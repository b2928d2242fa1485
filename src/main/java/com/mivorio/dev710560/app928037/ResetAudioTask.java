/*
 * Runnable that shows the track-info dialog with the item's title and description and every tag
 * field blank, replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class ResetAudioTask implements Runnable {
    final Audio493358 audio;
    final AudioItem item;

    ResetAudioTask(Audio493358 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        // Here the buttons are updated before the fields are set, the reverse of the order used in
        // AudioInfoCallback.
        audio.updateTrackInfoButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
