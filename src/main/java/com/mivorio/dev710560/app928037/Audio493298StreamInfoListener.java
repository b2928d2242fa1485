/*
 * Passes stream metadata for one item to Audio493298 through access$3300. On a status report it
 * stores the text in streamStatus only when the level is -3 or -1, and ignores every other level.
 */
package com.mivorio.dev710560.app928037;

final class Audio493298StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	final Audio493298 owner;
	final AudioItem item;
	
	Audio493298StreamInfoListener(Audio493298 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onStreamMetadata(StreamMetadata streamMetadata) {
		Audio493298.access$3300(owner, item, streamMetadata);
	}
	
	@Override
	public final void onStatus(String status, int level) {
		switch (level) {
		case -3: case -1:
			owner.streamStatus = status;
			break;
		}
	}
}
