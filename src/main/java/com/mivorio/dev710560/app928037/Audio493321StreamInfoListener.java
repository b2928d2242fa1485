package com.mivorio.dev710560.app928037;

final class Audio493321StreamInfoListener implements ShoutcastInfoTask.Listener {
  final Audio493321 activity;
  
  final AudioItem item;
  
  Audio493321StreamInfoListener(Audio493321 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String path, int result) {
    // Only these two result codes store the path. Every other result is ignored.
    if (result == -1 || result == -3) {
      this.activity.resultPath = path;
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
