package com.mivorio.dev710560.app928037;

/**
 * On receiving track info for one item, it removes dialog 3 and clears the pending state. It then
 * fills the owner's track-info fields, sets the page, marks info as shown, refreshes the menu and
 * opens dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoCallback {

    TrackInfoReadyListener(final Audio493336 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.hideTrackInfoPending_t();
        owner.trackInfoTitle = item.title;
        // With no info, the artist, album and year become empty strings; the title and description
        // always come from the item itself.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoPage_t();
        owner.showingTrackInfo = true;
        owner.refreshOptionsMenu_t();
        owner.showDialog(2);
    }

    private final Audio493336 owner;
    private final AudioItem item;
}
