/*
 * Passes stream-metadata results for one item on to Audio493330. Metadata goes to showTrackInfo
 * with the item given at construction. onError only records an address and never opens a dialog,
 * so the lookup's failure is handled elsewhere.
 */
package com.mivorio.dev710560.app928037;

final class Audio493330StreamInfoCallback implements ShoutcastInfoTask.Listener {
  final Audio493330 audio;
  final AudioItem item;
  
  Audio493330StreamInfoCallback(Audio493330 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamMetadata(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String streamUri, int code)
  {
    // Keep the stream's address for error codes -3 and -1.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = streamUri;
    }
  }
}
