/*
 * Passes a stream's metadata, together with the item given at construction, to the activity
 * through access$3300. On error ids -3 and -1 it keeps the received html in lastBadHtml, and it
 * ignores every other id.
 */
package com.mivorio.dev710560.app928037;

final class Audio493327StreamInfoListener implements TrackInfoLoader.DownloadListener2 {
	final Audio493327 outer;
	final AudioItem item;
	Audio493327StreamInfoListener(final Audio493327 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		Audio493327.access$3300(this.outer, item, metadata);
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onDownloadError(final String html, final int errorID) {
		if(errorID == -3 || errorID == -1) {
			outer.lastBadHtml = html;
		}
	}
}
