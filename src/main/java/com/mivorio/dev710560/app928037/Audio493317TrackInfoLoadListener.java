package com.mivorio.dev710560.app928037;

/**
 * Fills the track info fields from the looked-up tags and shows dialog 2 after closing dialog 3.
 */
final class Audio493317TrackInfoLoadListener implements TrackInfoTask.Listener {
    final Audio493317 audio;
    final AudioItem audioItem;

    Audio493317TrackInfoLoadListener(Audio493317 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.audioItem.title;
        // A result with no tags at all still opens the dialog, with the artist, album and year fields blank
        // instead of stale values from an earlier track.
        if (title != null || album != null || artist != null || year != null) {
            // If any one tag is present, all three fields take the values as given, so a null
            // artist, album or year can still be stored here.
            this.audio.trackInfoArtist = artist;
            this.audio.trackInfoAlbum = album;
            this.audio.trackInfoYear = year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Blanked each time so that shoutcast text from an earlier stream does not carry over.
        this.audio.trackInfoShoutcast = "";
        // The title and description always come from the item, never from the tags. The title
        // argument only decides which branch runs above.
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
