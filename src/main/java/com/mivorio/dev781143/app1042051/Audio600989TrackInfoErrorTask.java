/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev781143.app1042051;

import android.widget.Toast;

final class Audio600989TrackInfoErrorTask
  implements Runnable
{
  final Audio600980 audio;

  Audio600989TrackInfoErrorTask(Audio600980 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
