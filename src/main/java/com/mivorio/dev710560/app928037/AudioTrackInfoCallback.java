/*
 * Fills Audio493347's track-info fields from a TrackInfoTask result, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class AudioTrackInfoCallback implements TrackInfoTask.Listener {

    final Audio493347 audio;
    final AudioItem item;

    AudioTrackInfoCallback(final Audio493347 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
        // The four-argument form passes a null genre through to the full handler.
        onTrackInfo(title, album, artist, year, null);
    }

    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year, final String genre) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The displayed title always comes from the item; the title tag only decides whether the
        // other tags are used.
        audio.trackInfoTitle = item.title;
        // A result with no tags at all still shows the dialog, with the title and URL from the
        // item and the other fields empty.
        if (title != null || album != null || artist != null || year != null || genre != null) {
            audio.trackInfoAlbum = album;
            audio.trackInfoArtist = artist;
            audio.trackInfoGenre = genre;
        } else {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoGenre = "";
        }
        // The comment is always blank and the URL always comes from the item, whether or not any
        // tags came back.
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.uri;
        audio.trackInfoReady = true;
        // The ready flag and the dialog preparation come before showDialog(2), so the dialog opens
        // with these fields filled in.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
