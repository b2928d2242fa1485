/*
 * Forwards a TrackInfo2 result for one item to Audio493305 through access$3300. A response
 * reported with code -3 or -1 is kept in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev710560.app928037;

 final class Audio493305StreamInfoListener
  implements TrackInfoLoader.DownloadListener2
{
    final Audio493305 audio;
    final AudioItem item;

    Audio493305StreamInfoListener(Audio493305 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Audio493305.access$3300(audio, item, trackInfo);
    }

    @Override
    public final void onResponse(String response, int code)
    {
        if ((code == -3) || (code == -1))
            audio.lastBadHtml = response;
    }
}
