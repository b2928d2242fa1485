/*
 * Receives download callbacks for one track: metadata goes to the owner's showTrackInfo, and error
 * codes -1 and -3 store the failing URL in lastBadUrl.
 */
package com.mivorio.dev710560.app928037;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {

	final Audio493312 owner;
	final AudioItem track;
	
	TrackDownloadListener(Audio493312 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(track, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Any other code is ignored.
		switch (code) {
			case -1:
			case -3:
				owner.lastBadUrl = url;
		}
	}
}
