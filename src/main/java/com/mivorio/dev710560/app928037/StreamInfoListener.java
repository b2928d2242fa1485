/*
 * Passes stream-info download results for one AudioItem to Audio493318: metadata goes to
 * showTrackInfo, and HTML reported with artist_id -1 or -3 is stored in lastBadHtml.
 */
package com.mivorio.dev710560.app928037;

final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	final Audio493318 outer;
	final AudioItem item;
	
	StreamInfoListener(Audio493318 outer, 
					   AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
	@Override
	public final void onStatus(final String html, final int artist_id) {
		if ((artist_id == -3) || (artist_id == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
