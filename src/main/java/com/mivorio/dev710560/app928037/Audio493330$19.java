package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493330$19 implements Runnable
{
  final Audio493330 audio;
 
  Audio493330$19(Audio493330 paramAudio)
  {
    this.audio = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The value 1 gives a long toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
