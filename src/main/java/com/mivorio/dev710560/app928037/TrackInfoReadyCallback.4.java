/*
 * Fills the activity's track info from an AudioItem plus an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2. Unlike ShowTrackInfoRunnable, it calls updateTrackInfoState after
 * the fields are set.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio493352 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio493352 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio493352.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo is allowed and gives empty artist, album and year, so the dialog still
        // opens with the item's title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio493352.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio493352.updateTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
