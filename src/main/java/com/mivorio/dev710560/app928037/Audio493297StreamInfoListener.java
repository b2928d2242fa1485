/*
 * Connects a ShoutcastInfoTask to an Audio493297. Stream metadata goes to showTrackInfo together
 * with the item the lookup was started for. Error codes -3 and -1 store the failing stream URI in
 * trackInfoError.
 */
package com.mivorio.dev710560.app928037;

final class Audio493297StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Audio493297 audio;
    final AudioItem audioItem;

    Audio493297StreamInfoListener(Audio493297 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Any other error code is ignored and leaves trackInfoError as it was.
        if (code == -3 || code == -1) {
            this.audio.trackInfoError = streamUri;
        }
    }
}
