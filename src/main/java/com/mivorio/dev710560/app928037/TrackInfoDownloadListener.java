/*
 * Passes stream metadata for one audio item to the activity for display, and on error code -3 or
 * -1 keeps the returned HTML in the activity's lastBadHtml.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDownloadListener implements DownloadListener2 {
    final AudioItem item;
    final Audio493302 audio;
    TrackInfoDownloadListener(Audio493302 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void a(StreamMetadata md) {
        this.audio.showTrackInfo(item, md);
    }

    @Override
    public final void a(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
