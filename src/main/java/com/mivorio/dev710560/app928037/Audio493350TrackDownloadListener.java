/*
 * Forwards stream metadata for the item to the activity, and stores an error message on the
 * activity only for codes -3 and -1; it ignores other codes.
 */
package com.mivorio.dev710560.app928037;

final class Audio493350TrackDownloadListener implements ShoutcastInfoTask.Listener {
	final Audio493350 activity;
	final AudioItem item;
	
	Audio493350TrackDownloadListener(Audio493350 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamMetadata(StreamMetadata info) {
		activity.onTrackInfoReady(item, info);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			activity.errorMessage = message;
		}
	}

}
