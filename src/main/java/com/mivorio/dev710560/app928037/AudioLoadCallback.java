/*
 * Forwards stream metadata from a ShoutcastInfoTask to the activity for display, and on failure
 * keeps the raw response only for two error codes.
 */
package com.mivorio.dev710560.app928037;

final class AudioLoadCallback implements ShoutcastInfoTask.Listener {
    final Audio493358 audio;
    final AudioItem item;

    AudioLoadCallback(Audio493358 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Other error codes are dropped with no change to the activity.
     */
    @Override
    public final void onError(String errorResponse, int errorCode) {
        // Keep the raw response for these error codes
        if (errorCode == -3 ||
                errorCode == -1) {
            audio.lastBadHtml = errorResponse;
        }
    }
}
