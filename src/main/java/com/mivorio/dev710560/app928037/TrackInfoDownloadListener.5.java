/*
 * Forwards stream metadata for one AudioItem to Audio493332 and keeps the HTML from status
 * callbacks that carry code -3 or -1.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio493332 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio493332 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio493332.access$3300(audio, item, metadata);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Any other status code leaves lastBadHtml unchanged.
		if (statusCode == -3 || statusCode == -1) audio.lastBadHtml = html;
	}
}
