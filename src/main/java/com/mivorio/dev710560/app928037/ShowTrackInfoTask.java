/*
 * Shows track info for one audio item in Audio493301 using the item alone: it removes dialog 3,
 * takes the title and description from the item, blanks the artist, album, year and shoutcast
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class ShowTrackInfoTask implements Runnable {
    final Audio493301 this$0;
    final AudioItem audioItem;

    ShowTrackInfoTask(Audio493301 audio493301, AudioItem audioItem) {
        this.this$0 = audio493301;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio493301.access$5300(this.this$0);
        Audio493301.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Audio493301.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
