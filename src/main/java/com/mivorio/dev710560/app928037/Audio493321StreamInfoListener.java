package com.mivorio.dev710560.app928037;

/**
 * Listener for one stream metadata lookup. It shows the result for the item captured at
 * construction. Errors other than -1 and -3 change nothing on the activity.
 */
final class Audio493321StreamInfoListener implements ShoutcastInfoTask.Listener {
  final Audio493321 activity;
  
  final AudioItem item;
  
  Audio493321StreamInfoListener(Audio493321 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String streamUri, int code) {
    // Only these two codes store the stream's address. Every other code is ignored.
    if (code == -1 || code == -3) {
      // The stored value is the streamUri argument as the task passed it.
      this.activity.resultPath = streamUri;
      return;
    } 
  }
  
  @Override
  public final void onStreamMetadata(StreamMetadata metadata) {
    // Passes the item captured when this listener was made, which may differ from the one now
    // playing.
    this.activity.showTrackInfo(this.item, metadata);
  }
}
