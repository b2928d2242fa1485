package com.mivorio.dev710560.app928037;

/**
 * Fills the owner's track info fields from one item and opens dialog 2, first removing dialog 3.
 */
final class Audio493359$17 implements TrackInfoCallback {
    final Audio493359 owner;
    final AudioItem item;

    Audio493359$17(final Audio493359 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing only the item's title and description with
        // other fields blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
