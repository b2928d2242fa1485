/*
 * Listener that passes stream metadata to the owner's showTrackInfo along with its AudioItem.
 */
package com.mivorio.dev710560.app928037;

final class Audio493320TrackInfoLoadListener implements ShoutcastInfoTask.Listener
{
	final Audio493320 owner;
	final AudioItem item;
	
	Audio493320TrackInfoLoadListener(Audio493320 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamMetadata(StreamMetadata trackInfo)
	{
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
		if ((code != -3) && (code != -1))
			return;
		this.owner.lastBadHtml = html;
	}
}
