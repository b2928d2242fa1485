/*
 * Receives a tag lookup result for one captured AudioItem. It closes dialog 3 and copies artist,
 * album and year from the TrackInfo. Title and description come from the item, and the shoutcast
 * field is blanked. It then sets showingTrackInfo and opens dialog 2, running
 * Audio493340.access$5500 only after the flag is set.
 */
package com.mivorio.dev710560.app928037;

final class Audio493340TrackInfoLoadListener
implements TrackInfoCallback {
    final Audio493340 outer;
    final AudioItem val$item;

    Audio493340TrackInfoLoadListener(Audio493340 audio493340, AudioItem audioItem) {
        this.outer = audio493340;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio493340.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog. Only the three tag fields are left as empty
        // strings, so a failed lookup shows the item's own title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio493340.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio493340.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
