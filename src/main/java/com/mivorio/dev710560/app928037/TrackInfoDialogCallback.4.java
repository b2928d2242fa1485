/*
 * Receives TrackInfo and fills the activity's track-info fields. Artist, album and year come from
 * it when it is non-null and are empty otherwise, while title and description always come from the
 * item. Unlike ShowTrackInfoTask, the timer is cancelled after the fields are set, just before
 * dialog 2 is shown.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDialogCallback
    implements TrackInfoCallback
{
    final Audio493313 activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audio493313 audio493313, AudioItem audioitem)
    {
        activity = audio493313;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.AsyncLoadTag();
        activity.trackInfoTitle = item.title;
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
        activity.ShowCurrentTrackDetails();
        activity.showingTrackInfo = true;
        activity.CancelTrackDetailTimer();
        activity.showDialog(2);
    }
}
