package com.mivorio.dev710560.app928037;

/** 
 * Receives the result of a track info download for an audio item.
 */
final class AudioItemCallback implements ShoutcastInfoTask.Listener {
	final Audio493328 activity;
	final AudioItem item;
	
	AudioItemCallback(Audio493328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamMetadata(StreamMetadata info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 keep the response for later; other error codes are dropped.
		if (code == -3 || code == -1)
			activity.lastBadHtml = response;
	}
}
