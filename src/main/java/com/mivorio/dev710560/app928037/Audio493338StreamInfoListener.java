/*
 * Passes a loaded StreamMetadata, along with the item, to the owner's onTrackInfoLoaded. On error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadListener
    implements StreamMetadataDownloader.DownloadListener2
{

    final Audio493338 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio493338 audio493338, AudioItem audioitem)
    {
        owner = audio493338;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        owner.onTrackInfoLoaded(item, streammetadata);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        if (errCode == -3 || errCode == -1)
            owner.lastBadHtml = html;
    }
}
