/*
 * Runnable that shows track info built only from the item: its title and description, with artist,
 * album, year and shoutcast fields blanked. It removes dialog 3, clears and refreshes the panel
 * before filling the fields, binds the views and opens dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final Audio493338 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio493338 audio493338, AudioItem audioitem)
    {
        owner = audio493338;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio493338.clearTrackInfo(owner);
        Audio493338.updateTrackInfoPanel(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio493338.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
