/*
 * Once track info arrives for an item, removes dialog 3, fills the activity's track info fields
 * from the item and the result, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio493302 audio;
    TrackInfoReadyCallback(Audio493302 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void a(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The Shoutcast field is always emptied on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
