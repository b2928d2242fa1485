package com.mivorio.dev710560.app928037;

/**
 * Fills the track info fields from a loaded TrackInfo and shows dialog 2 after closing dialog 3.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio493317 audio;
    final AudioItem audioItem;

    TrackInfoLoadListener(Audio493317 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio493317.access$5300(this.audio);
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with the artist, album and year fields blank
        // instead of stale values from an earlier track.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Blanked each time so that shoutcast text from an earlier stream does not carry over.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        Audio493317.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio493317.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
