/*
 * Shows the Audio493305 track info dialog for an item with no tag data. Dialog 3 is closed and
 * access$5300 and access$5500 run first. The title and description come from the item and every
 * tag field is blank. Then access$5100 runs, showingTrackInfo is set and dialog 2 opens.
 */
package com.mivorio.dev710560.app928037;

 final class Audio493305ShowTrackInfoRunnable
  implements Runnable
{
    final Audio493305 audio;
    final AudioItem item;

    Audio493305ShowTrackInfoRunnable(Audio493305 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run()
    {
        audio.removeDialog(3);
        Audio493305.access$5300(audio);
        Audio493305.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio493305.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
