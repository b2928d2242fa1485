package com.mivorio.dev710560.app928037;

final class Audio493315$17 implements TrackInfoListener {
    private final Audio493315 audio;
    private final AudioItem item;

    Audio493315$17(Audio493315 audio_self, AudioItem audioItem) {
        this.audio = audio_self;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog and is dismissed before dialog 2, the track info dialog,
        // is shown.
        this.audio.removeDialog(3);
        Audio493315.resetLoadingState(this.audio);
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackYear = "";
        this.audio.trackUrl = this.item.url;
        Audio493315.updateTrackInfoTitle(this.audio);
        this.audio.showingTrackInfo = true;
        // Fields are cleared after the track values are set, unlike in Audio493315$18 where
        // clearing comes first.
        Audio493315.clearTrackInfoFields(this.audio);
        this.audio.showDialog(2);
    }
}
