package com.mivorio.dev710560.app928037;

/**
 * Runnable that puts the owner's track-info fields back to the item's title and description with
 * every other field empty, then shows dialog 2.
 */
final class TrackInfoResetTask implements Runnable {

    TrackInfoResetTask(final Audio493336 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoPending_t();
        // Unlike TrackInfoReadyListener, this refreshes the options menu before showingTrackInfo
        // is set to true.
        owner.refreshOptionsMenu_t();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoPage_t();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio493336 owner;
    private final AudioItem item;
}
