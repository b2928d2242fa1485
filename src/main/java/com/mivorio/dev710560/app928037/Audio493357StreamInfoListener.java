/*
 * Receives the outcome of a stream info lookup for one AudioItem and passes a successful result,
 * together with that item, to the Audio493357 activity's showTrackInfo.
 */
package com.mivorio.dev710560.app928037;

final class Audio493357StreamInfoListener implements com.mivorio.dev710560.app928037.TrackInfoLoader.DownloadListener2 {
    final    com.mivorio.dev710560.app928037.Audio493357 audio;
    final    com.mivorio.dev710560.app928037.AudioItem item;

    Audio493357StreamInfoListener(    com.mivorio.dev710560.app928037.Audio493357 audio,     com.mivorio.dev710560.app928037.AudioItem item) {
        
        this.audio = audio;
        
        this.item = item;
    }

    @Override
    public final void onInfo(    com.mivorio.dev710560.app928037.TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError( String errorMsg, int httpStatusCode) {
        // Only status codes -3 and -1 record the message as the activity's lastBadHtml; any other
        // failure is ignored here.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            audio.lastBadHtml = errorMsg;
        }
    }
}
