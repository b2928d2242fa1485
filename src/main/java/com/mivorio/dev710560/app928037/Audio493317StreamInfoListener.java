package com.mivorio.dev710560.app928037;

/**
 * Forwards stream metadata download results to the owning Audio493317 for one audio item.
 */
final class Audio493317StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Audio493317 audio;
    final AudioItem audioItem;

    /**
     * One listener is made per item, so every metadata result is shown against the item it was
     * requested for.
     */
    Audio493317StreamInfoListener(Audio493317 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        // Any metadata result, including an empty one, opens the info dialog through
        // showTrackInfo.
        this.audio.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only error codes -3 and -1 keep the stream's address in lastBadHtml. Other errors are
        // ignored.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = streamUri;
        }
    }
}
