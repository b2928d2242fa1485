/*
 * Passes downloaded stream metadata for one AudioItem to Audio493352.applyStreamMetadata; after a
 * failed download it may keep the returned HTML on the activity.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDownloadListener implements StreamMetadataDownloader.DownloadListener2 {
    final Audio493352 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio493352 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata) {
        Audio493352.applyStreamMetadata(this.activity, this.item, metadata);
    }

    @Override
    public final void onDownloadFailed(String html, int errCode) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastHtml unchanged.
        if (errCode == -3 || errCode == -1) {
            this.activity.lastHtml = html;
        }
    }
}
