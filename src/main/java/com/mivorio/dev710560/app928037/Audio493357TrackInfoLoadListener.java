/*
 * Handles a finished tag lookup for one AudioItem: it closes dialog 3 on the Audio493357 activity,
 * fills the activity's track info fields from the item and the result, refreshes the views, sets
 * showingTrackInfo, updates the action bar and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493357TrackInfoLoadListener implements com.mivorio.dev710560.app928037.TrackInfoListener {
    final   com.mivorio.dev710560.app928037.Audio493357 audio;
    final    com.mivorio.dev710560.app928037.AudioItem item;

    Audio493357TrackInfoLoadListener(  com.mivorio.dev710560.app928037.Audio493357 audio,  com.mivorio.dev710560.app928037.AudioItem item) {
        
        this.audio = audio;
        
        this.item = item;
    }

    @Override
    public final void onTrackInfo(   com.mivorio.dev710560.app928037.TrackInfo info) {
        audio.removeDialog(3);
        Audio493357.resetTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio493357.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio493357.updateActionBar(audio);
        audio.showDialog(2);
    }
}
