/*
 * Passes downloaded track info to the owner's showTrackInfo for the stored item, and records in
 * owner.lastBadHtml any URL whose download reports status -3 or -1.
 */
package com.mivorio.dev710560.app928037;

final class TrackDownloadListener implements com.mivorio.dev710560.app928037.TrackInfoLoader.DownloadListener2 {
	final Audio493325 owner;
	final AudioItem item;

	TrackDownloadListener(Audio493325 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadStatus(String url, int status) {
		if (status == -3 || status == -1) {
			owner.lastBadHtml = url;
		}
	}
}
