package com.mivorio.dev710560.app928037;

/**
 * Download listener tied to one AudioItem; metadata is shown for that item.
 */
final class Audio493359StreamInfoListener implements ShoutcastInfoTask.Listener {
	final Audio493359 owner;
	final AudioItem item;
	
	Audio493359StreamInfoListener(final Audio493359 owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamMetadata(final StreamMetadata streamMetadata) {
		// Metadata always goes to the item given at construction, so each request needs its own
		// listener.
		this.owner.showTrackInfo(this.item, streamMetadata);
	}
	
	@Override
	public final void onError(final String streamUri, final int code) {
		// Only error codes -3 and -1 keep the stream's address as the owner's last bad one; other
		// codes are ignored.
		if (code == -3 || code == -1) {
			// Nothing is shown to the user for any error code here.
			this.owner.lastBadHtml = streamUri;
		}
	}
}
