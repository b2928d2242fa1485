/*
 * Callback that removes dialog 3, fills the activity's track info from a TrackInfo for one item,
 * then prepares and shows dialog 2. Title and description come from the item in every case, and
 * artist, album and year from the TrackInfo.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyListener
    implements TrackInfoListener
{
    final Audio493322 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio493322.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left empty.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio493322.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio493322.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    TrackInfoReadyListener(Audio493322 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
