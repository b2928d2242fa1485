/*
 * Listener that passes stream metadata for its item to the owner through access$3300, and on
 * failure keeps the returned HTML.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoDownloadListener implements com.mivorio.dev710560.app928037.StreamInfoTask.DownloadListener2 {

  final com.mivorio.dev710560.app928037.Audio493304 owner;
  final com.mivorio.dev710560.app928037.AudioItem item;

  TrackInfoDownloadListener(Audio493304 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata meta) {
    com.mivorio.dev710560.app928037.Audio493304.access$3300(this.owner, this.item, meta);
  }

  @Override
  public final void onError(String html, int error) {
    // Only error codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
    if (error == -3 || error == -1) {
      this.owner.lastBadHtml = html;
    }
  }
}
