/*
 * Passes stream download callbacks to Audio493300: received metadata goes with the item to
 * onMetadataReady, and for result IDs -3 or -1 the result text is kept in lastBadHtml.
 */
package com.mivorio.dev710560.app928037;

final class MetadataDownloadListener implements DownloadTask.DownloadListener2
{
	final Audio493300 audio;
	final AudioItem item;
	
	MetadataDownloadListener(Audio493300 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(StreamMetadata metadata)
	{
		Audio493300.onMetadataReady(audio, item, metadata);
	}

	@Override
	public final void onStreamError(String result, int resultId)
	{
		if (resultId == -3 || resultId == -1)
		{
			audio.lastBadHtml = result;
		}
	}
}
