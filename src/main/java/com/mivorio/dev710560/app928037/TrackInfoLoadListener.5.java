/*
 * Callback for a track info download about one item: a result is passed with that item to
 * Audio493322.trackInfo, while an error only stores its text in lastBadHtml for two codes and is
 * ignored otherwise.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadListener
    implements TrackInfoLoader.DownloadListener2
{
    final Audio493322 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfoResult result)
    {
        Audio493322.trackInfo(activity, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response text for error codes -3 and -1
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    TrackInfoLoadListener(Audio493322 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
