/*
 * Takes a tag lookup's result for one item, fills the owner's track-info fields and opens dialog
 * 2. Title and description always come from the item; the title tag only decides whether the tags
 * are used.
 */
package com.mivorio.dev710560.app928037;

final class Audio493359TrackInfoLoadListener implements TrackInfoTask.Listener {
    final Audio493359 owner;
    final AudioItem item;

    Audio493359TrackInfoLoadListener(final Audio493359 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A result with no tags at all still opens the dialog, showing only the item's title and
        // description with other fields blank.
        if (title != null || album != null || artist != null || year != null) {
            // Any single non-null tag keeps all three as given, so others may stay null; e.g. only
            // year known gives null artist and album.
            this.owner.trackInfoArtist = artist;
            this.owner.trackInfoAlbum = album;
            this.owner.trackInfoYear = year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set, unlike the stream's track-only
        // path, which prepares it first.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
