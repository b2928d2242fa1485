/*
 * Receives the outcome of a metadata download for one captured AudioItem. Metadata goes with the
 * item to Audio493340.access$3300 on the outer activity, and errors with code -3 or -1 record the
 * failing address in lastBadUrl.
 */
package com.mivorio.dev710560.app928037;

final class Audio493340StreamInfoListener
implements MetadataFetcher.DownloadListener2 {
    final Audio493340 outer;
    final AudioItem val$item;

    Audio493340StreamInfoListener(Audio493340 audio493340, AudioItem audioItem) {
        this.outer = audio493340;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        Audio493340.access$3300(this.outer, this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String string2, int n) {
        // Any other error code leaves lastBadUrl as it was.
        if (n == -3 || n == -1) {
            this.outer.lastBadUrl = string2;
        }
    }
}
