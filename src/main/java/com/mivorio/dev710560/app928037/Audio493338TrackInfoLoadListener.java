/*
 * Callback that fills the owner's track-info fields when a TrackInfo lookup finishes. The title
 * and description always come from the item, while artist, album and year come from the result, or
 * are empty strings when it is null. It then binds the views, marks the info as showing, refreshes
 * the panel after the fields are set, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio493338 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio493338 audio493338, AudioItem audioitem)
    {
        owner = audio493338;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio493338.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio493338.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio493338.updateTrackInfoPanel(owner);
        owner.showDialog(2);
    }
}
