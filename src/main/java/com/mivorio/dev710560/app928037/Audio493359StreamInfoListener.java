package com.mivorio.dev710560.app928037;

/**
 * Download listener tied to one AudioItem; metadata is shown for that item.
 */
final class Audio493359StreamInfoListener implements ShoutcastInfoTask.Listener {
	final Audio493359 this$0;
	final com.mivorio.dev710560.app928037.AudioItem val$item;
	
	Audio493359StreamInfoListener(final Audio493359 this$0, final com.mivorio.dev710560.app928037.AudioItem val$item) {
		
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onStreamMetadata(final StreamMetadata streamMetadata) {
		this.this$0.showTrackInfo(this.val$item, streamMetadata);
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; other codes are ignored.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
