/*
 * Receives tag results from a TrackInfoTask and fills the activity's track-info fields, taking the
 * title and description from the item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class AudioInfoCallback implements TrackInfoTask.Listener {
    final Audio493358 audio;
    final AudioItem item;

    AudioInfoCallback(Audio493358 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // If any tag is present, all four are copied as given, so the others may be null; they are
        // blanked only when every tag is null.
        if (title != null || album != null || artist != null || year != null) {
            audio.trackInfoArtist = artist;
            audio.trackInfoAlbum = album;
            audio.trackInfoYear = year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.updateTrackInfoButtons();
        audio.showDialog(2);
    }
}
