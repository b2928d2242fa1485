/*
 * Replaces dialog 3 with dialog 2 for one item: the track-info fields get the item's title and
 * description, the other four are blanked, the views are refreshed, and the showing flag is set.
 */
package com.mivorio.dev710560.app928037;

final class Audio493357ShowTrackInfoRunnable implements Runnable {
    final Audio493357 audio;
    final AudioItem item;

    Audio493357ShowTrackInfoRunnable(Audio493357 audio, AudioItem item) {
        
        this.audio = audio;
        
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio493357.resetTrackInfoViews(audio);
        Audio493357.updateActionBar(audio);
        audio.trackInfoTitle = item.title;
        // Blanking these means no earlier track's artist, album, year or shoutcast text stays in
        // the fields.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio493357.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
