package com.mivorio.dev710560.app928037;

/**
 * Relays a stream-status result for the captured item to the activity, which fills and shows the
 * info dialog.
 */
final class Audio493342StreamInfoCallback implements ShoutcastInfoTask.Listener {
	final Audio493342 audio;
	final AudioItem item;
	
	Audio493342StreamInfoCallback(Audio493342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamMetadata(StreamMetadata result) {
		// The item comes from construction, so a result is always shown against the track it was
		// requested for.
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String streamUri, int code) {
		// Only the -3 and -1 error codes keep the stream's address; other errors are dropped silently.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = streamUri;
		}
	}
}
