/*
 * On success, forwards the received metadata together with its item to owner.showTrackInfo. On
 * error codes -3 or -1, it keeps the returned html in owner.lastBadHtml and ignores any other
 * code.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio493331 owner;
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio493331 audio493331, AudioItem audioItem) {
        owner = audio493331;
        item = audioItem;
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onInfoReceived(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
