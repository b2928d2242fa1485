/*
 * Receives tag results for one item from a TrackInfoTask and copies them into the activity's
 * track-info fields before opening dialog 2. The four-argument callback forwards to the
 * five-argument one with a null genre.
 */
package com.mivorio.dev710560.app928037;

final class Audio493315TrackInfoLoadListener implements TrackInfoTask.Listener {
    private final Audio493315 audio;
    private final AudioItem item;

    Audio493315TrackInfoLoadListener(Audio493315 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        onTrackInfo(title, album, artist, year, null);
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year, String genre) {
        this.audio.removeDialog(3);
        this.audio.resetLoadingState();
        this.audio.trackTitle = this.item.title;
        // If any of the five values is present, artist, album and genre are copied as they are,
        // nulls included. Only when all five are null are they set to empty strings.
        if (title != null || album != null || artist != null || year != null || genre != null) {
            this.audio.trackArtist = artist;
            this.audio.trackAlbum = album;
            this.audio.trackGenre = genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        // Year is never left null: a missing year becomes the empty string in either branch.
        this.audio.trackYear = year != null ? year : "";
        this.audio.trackUrl = this.item.uri;
        this.audio.updateTrackInfoTitle();
        this.audio.showingTrackInfo = true;
        // The stream status is cleared after the track values are set, unlike in Audio493315ShowTrackInfoRunnable where
        // clearing comes first.
        this.audio.clearTrackInfoFields();
        this.audio.showDialog(2);
    }
}
