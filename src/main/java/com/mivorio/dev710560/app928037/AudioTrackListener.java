/*
 * Passes stream metadata for the selected item to the owner for display. On error status -3 or -1
 * it records the failing URL on the owner, and it ignores other codes.
 */
package com.mivorio.dev710560.app928037;

final class AudioTrackListener implements ShoutcastInfoTask.Listener
{
	final Audio493337 audio;
	final AudioItem item;

	AudioTrackListener(Audio493337 audioService, final AudioItem selectedItem)
	{
		this.audio = audioService;
		this.item = selectedItem;
	}

	@Override
	public final void onStreamMetadata(final StreamMetadata trackInfoResult) 
	{
		audio.showTrackInfo(item, trackInfoResult);
	}

	@Override
	public final void onError(String trackUrlString, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			audio.failedTrackUrl = trackUrlString;
		}
	}
}
