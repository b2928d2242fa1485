package com.mivorio.dev710560.app928037;

final class Audio493330StreamInfoCallback implements ShoutcastInfoTask.Listener {
  final Audio493330 audio;
  final AudioItem item;
  
  Audio493330StreamInfoCallback(Audio493330 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onStreamMetadata(StreamMetadata paramStreamMetadata)
  {
    this.audio.showTrackInfo(this.item, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keep the response text for error codes -3 and -1.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastBadHtml = paramString;
    }
  }
}
