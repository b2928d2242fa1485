package com.mivorio.dev710560.app928037;

final class TrackInfoLoadListener implements TrackInfoLoader.DownloadListener2
{
	final Audio493320 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio493320 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo2 trackInfo)
	{
		Audio493320.showTrackInfo(this.owner, this.item, trackInfo);
	}

	@Override
	public final void onLoadFailed(String html, int code)
	{
		// Only failure codes -3 and -1 keep the returned html; every other code is ignored.
		if ((code != -3) && (code != -1))
			return;
		this.owner.lastBadHtml = html;
	}
}
