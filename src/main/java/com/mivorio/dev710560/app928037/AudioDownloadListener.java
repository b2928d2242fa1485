/*
 * Hands stream metadata for one item to Audio493347's track-info display, and records the failing
 * URL when an error arrives.
 */
package com.mivorio.dev710560.app928037;

final class AudioDownloadListener implements ShoutcastInfoTask.Listener {

    final Audio493347 audio;
    final AudioItem item;

    AudioDownloadListener(final Audio493347 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(final StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int status) {
        // Any other error status leaves errorUrl unchanged.
        if (status == -3 || status == -1) {
            audio.errorUrl = url;
        }
    }
}
