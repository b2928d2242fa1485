/*
 * Passes metadata-download results for one audio item to Audio493301: ready metadata goes to
 * access$3300 together with the item, while errors are only recorded.
 */
package com.mivorio.dev710560.app928037;

final class TrackMetadataListener implements StreamMetadataDownloader.DownloadListener2 {
    final Audio493301 this$0;
    final AudioItem audioItem;

    TrackMetadataListener(Audio493301 audio493301, AudioItem audioItem) {
        this.this$0 = audio493301;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReady(StreamMetadata metadata) {
        Audio493301.access$3300(this.this$0, this.audioItem, metadata);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 keep the error text, in lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = error;
            return;
        }
    }
}
