/*
 * Posted to the UI thread to show the track-info dialog without tags. It closes progress dialog 3
 * and clears the loading and stream fields, fills the title and URL from the item, empties artist,
 * album, genre and year, and then opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493315ShowTrackInfoRunnable implements Runnable {
    private final Audio493315 audio;
    private final AudioItem item;

    Audio493315ShowTrackInfoRunnable(Audio493315 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetLoadingState();
        this.audio.clearTrackInfoFields();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackYear = "";
        this.audio.trackUrl = this.item.uri;
        this.audio.updateTrackInfoTitle();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
