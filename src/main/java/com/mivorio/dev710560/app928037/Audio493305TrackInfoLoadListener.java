/*
 * Turns a TrackInfo result for one item into the Audio493305 info dialog. Dialog 3 is closed and
 * access$5300 runs. The title and description come from the item, and artist, album and year come
 * from the result or are blank when it is null; the shoutcast field is always blank. Only after
 * access$5100 and showingTrackInfo = true does access$5500 run and dialog 2 open.
 */
package com.mivorio.dev710560.app928037;

 final class Audio493305TrackInfoLoadListener
  implements TrackInfoListener
{
    final Audio493305 audio;
    final AudioItem item;

    Audio493305TrackInfoLoadListener(Audio493305 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio493305.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio493305.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio493305.access$5500(audio);
        audio.showDialog(2);
    }
}
