/*
 * Runnable that shows track info for an item with no fetched details: it resets the activity's
 * track info, keeps only the item's title and description, leaves artist, album, year and
 * Shoutcast text empty, then shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev710560.app928037;

final class ShowEmptyTrackInfo
    implements Runnable
{
    final Audio493322 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio493322.resetTrackInfo(activity);
        Audio493322.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio493322.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ShowEmptyTrackInfo(Audio493322 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
