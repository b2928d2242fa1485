package com.mivorio.dev710560.app928037;

final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener
{
	final Audio493324 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio493324 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Show track info...
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Only codes -3 and -1 keep the provider's HTML on the owner; other codes are ignored.
     */
    @Override
    public final void onError(String html, int errorCode)
    {
        // Cache last HTML from track info provider for these error codes
        if (errorCode == -3)
            owner.lastHtml = html;
        else if (errorCode == -1)
            owner.lastHtml = html;
    }
}
