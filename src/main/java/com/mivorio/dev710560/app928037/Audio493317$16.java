package com.mivorio.dev710560.app928037;

/**
 * Forwards stream metadata download results to the owning Audio493317 for one audio item.
 */
final class StreamInfoListener implements StreamMetadataDownloader.DownloadListener2 {
    final Audio493317 audio;
    final AudioItem audioItem;

    StreamInfoListener(Audio493317 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(StreamMetadata metadata) {
        Audio493317.access$3300(this.audio, this.audioItem, metadata);
    }

    @Override
    public final void onDownloadError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are
        // ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
