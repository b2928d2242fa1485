/*
 * Fills the activity's track-info fields from the item's own title and description, clears artist,
 * album, year and shoutcast, stops the detail timer, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class ShowTrackInfoTask
        implements Runnable
{
    final Audio493313 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio493313 audio493313, AudioItem audioitem)
    {
        activity = audio493313;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.AsyncLoadTag();
        activity.CancelTrackDetailTimer();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.ShowCurrentTrackDetails();
        // The flag is set before showDialog is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
