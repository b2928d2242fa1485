/*
 * Forwards stream metadata for one item to the Audio493309 activity's showTrackInfo1, and on error
 * codes -1 or -3 stores the returned html in its lastBadHtml.
 */
package com.mivorio.dev710560.app928037;

final class Audio493309StreamInfoListener implements StreamMetadataFetcher.DownloadListener2 {
	final Audio493309 activity;
	final AudioItem item;
	Audio493309StreamInfoListener(Audio493309 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(StreamMetadata streamInfo) {
		activity.showTrackInfo1(item, streamInfo);
	}
	@Override
	public final void onError(String html, int code) {
		if ( code == -1 || code == -3 ) {
			activity.lastBadHtml = html;
		}
	}
}
