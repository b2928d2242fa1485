/*
 * Receives metadata download results for one audio item on behalf of an Audio493345 screen:
 * metadata goes to showTrackInfo with that item, and some error text is stored on the screen.
 */
package com.mivorio.dev710560.app928037;

final class Audio493345DownloadListener implements MetadataDownloader.DownloadListener2 {
	final Audio493345 audio;
	final AudioItem item;

	Audio493345DownloadListener(Audio493345 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned text.
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastBadHtml = html;
		}

	}
}
