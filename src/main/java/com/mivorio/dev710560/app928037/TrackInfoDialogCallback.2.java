/*
 * Takes a TrackInfo result for one audio item and shows it in dialog 2 of Audio493301 after
 * removing dialog 3; the title and description come from the item, and the artist, album and year
 * come from the result.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio493301 this$0;
    final AudioItem audioItem;

    TrackInfoDialogCallback(Audio493301 audio493301, AudioItem audioItem) {
        this.this$0 = audio493301;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio493301.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        // A null result blanks these three fields, so values left from an earlier track do not
        // appear in the dialog.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio493301.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio493301.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
