package com.mivorio.dev710560.app928037;

final class Audio493342$16 implements StreamInfoTask.DownloadListener2 {
	final Audio493342 audio;
	final AudioItem item;
	
	Audio493342$16(Audio493342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata result) {
		Audio493342.access$3300(audio, item, result);
	}
	
	@Override
	public final void onDownloadError(String message, int position) {
		// Only the -3 and -1 error positions keep the message; other errors are dropped silently.
		if (position == -3 || position == -1) {
			audio.lastBadHtml = message;
		}
	}
}
