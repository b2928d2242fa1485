/*
 * Receives the outcome of a stream-info lookup for one AudioItem, passing metadata to the owning
 * Audio493354 and keeping the returned HTML for error codes -3 and -1.
 */
package com.mivorio.dev710560.app928037;

final class Audio493354_DownloadListener implements ShoutcastInfoTask.Listener {
	final Audio493354 outer;
	final AudioItem item;

	Audio493354_DownloadListener( Audio493354 audio, AudioItem item )
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onStreamMetadata( StreamMetadata metadata )
	{
		outer.showTrackInfo( item, metadata );
	}

	@Override
	public final void onError( String html, int code )
	{
		if ( ( code == -3 ) || ( code == -1 ) )
			outer.lastBadHtml = html;
	}
}
