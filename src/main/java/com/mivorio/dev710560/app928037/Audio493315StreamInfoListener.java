/*
 * Receives the stream-metadata result for one item and passes it, with the item, to showTrackInfo.
 * On failure, codes -1 and -3 store the stream URI in trackInfoError, while -2 and any other code
 * change nothing.
 */
package com.mivorio.dev710560.app928037;

final class Audio493315StreamInfoListener implements ShoutcastInfoTask.Listener {
    private final Audio493315 audio;
    private final AudioItem item;

    Audio493315StreamInfoListener(Audio493315 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        switch (code) {
            case -3:
            case -1:
                this.audio.trackInfoError = streamUri;
                return;
            case -2:
                return;
            default:
                return;
        }
    }
}
