package com.mivorio.dev710560.app928037;

/**
 * Fills in the info fields once track info arrives, then shows dialog 2.
 */
final class Audio493296$17 implements TrackInfoListener {
    final Audio493296 audio;
    final AudioItem audioItem;

    Audio493296$17(Audio493296 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the info dialog opens.
        this.audio.removeDialog(3);
        Audio493296.access$5300(this.audio);
        this.audio.infoTitle = this.audioItem.title;
        // A null result still shows the dialog, with empty artist, album and genre and the item's
        // title and source.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoSource = this.audioItem.source;
        Audio493296.access$5100(this.audio);
        // Set before dialog 2 is shown so that the dialog finds the data ready.
        this.audio.trackInfoReady = true;
        Audio493296.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
