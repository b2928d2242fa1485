/*
 * Passes stream metadata, with the stored item, to the owner's showTrackInfo; on some error codes
 * it stores the stream URI as the status message instead.
 */
package com.mivorio.dev710560.app928037;

final class Audio493307StreamInfoListener
	implements ShoutcastInfoTask.Listener {
	
	Audio493307StreamInfoListener (Audio493307 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onError(String streamUri, int code) {
		// Any other code is ignored, leaving the previous status message unchanged.
		if (code == -3 || code == -1)
			owner.streamStatusMessage = streamUri;
	}
	
	@Override
	public final void onStreamMetadata (StreamMetadata streammetadata) {
		owner.showTrackInfo (item, streammetadata);
	}
	
	final Audio493307 owner;
	final AudioItem item;
}
