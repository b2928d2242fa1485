/*
 * Turns a TrackInfoTask tag result for one AudioItem into the Audio493297 info dialog. It closes
 * dialog 3, calls resetTrackInfo and copies the tags. It then blanks the comment, sets the source
 * to the item's URI and opens dialog 2 after prepareTrackInfoDialog. The four-argument callback
 * forwards to the five-argument one with a null genre.
 */
package com.mivorio.dev710560.app928037;

final class Audio493297TrackInfoLoadListener implements TrackInfoTask.Listener {
    final Audio493297 audio;
    final AudioItem audioItem;

    Audio493297TrackInfoLoadListener(Audio493297 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        onTrackInfo(title, album, artist, year, null);
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year, String genre) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The dialog title always comes from the item, never from the title tag, which is only
        // used in the check below.
        this.audio.infoTitle = this.audioItem.title;
        // A result with no tags at all still shows the dialog, with empty artist, album and genre
        // and the item's title and source.
        if (title != null || album != null || artist != null || year != null || genre != null) {
            // When at least one tag is present, each field takes its tag as is, so a missing
            // artist stays null here rather than becoming empty.
            this.audio.infoArtist = artist;
            this.audio.infoAlbum = album;
            this.audio.infoGenre = genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoSource = this.audioItem.uri;
        this.audio.resetTrackInfoScroll();
        this.audio.trackInfoReady = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
