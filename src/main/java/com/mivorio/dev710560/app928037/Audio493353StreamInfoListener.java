/*
 * Forwards stream metadata for one AudioItem to showTrackInfoDialog on the given Audio493353, and
 * records some failures in lastBadHtml.
 */
package com.mivorio.dev710560.app928037;

final class Audio493353StreamInfoListener implements MetadataDownloader.DownloadListener2 {
	final /* synthetic */ Audio493353 this$0;
	final /* synthetic */ AudioItem val$playable;

	Audio493353StreamInfoListener(Audio493353 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$playable = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 metadata) {
		this.this$0.showTrackInfoDialog(this.val$playable, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the html; other errors change nothing.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}
