package com.mivorio.dev710560.app928037;

/**
 * Fills the track info fields from the fetched metadata, then replaces dialog 3 with dialog 2.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {

    final Audio493347 audio;
    final AudioItem item;

    AudioTrackInfoCallback(final Audio493347 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        audio.removeDialog(3);
        Audio493347.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with the title and URL from the item and the other
        // fields empty.
        if (metadata != null) {
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoGenre = metadata.genre;
        } else {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.url;
        Audio493347.fillTrackFields(audio);
        audio.trackInfoReady = true;
        Audio493347.resetDialogState(audio);
        audio.showDialog(2);
    }
}
