/*
 * Listener that forwards an item's stream metadata to the activity and keeps the HTML from
 * responses with code -1 or -3 in lastBadHtml.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadListener implements TrackInfoLoader.DownloadListener2 {
	final Audio493316 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio493316 activity2, AudioItem item2) {
		activity = activity2;
		item = item2;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String html, int responseCode) {
		// Any other response code leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) activity.lastBadHtml = html;
	}
}
