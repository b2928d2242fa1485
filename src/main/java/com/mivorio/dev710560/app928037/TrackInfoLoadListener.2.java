/*
 * Forwards stream metadata with its item to the activity's showTrackInfo. On failure it keeps the
 * message only for codes -3 and -1.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadListener implements StreamInfoTask.DownloadListener2
{
    final Audio493313 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio493313 audio493313, AudioItem audioitem)
    {
        activity = audio493313;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // The string is stored in lastBadHtml only for these two codes. Other codes are ignored
        // and leave lastBadHtml unchanged.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
