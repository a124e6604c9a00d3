/*
 * Listener for RemoteTrackInfoTask: it stores the returned html on the activity only for status -3
 * or -1, and passes a resolved TrackInfo together with the item to showTrackInfo.
 */
package com.mivorio.dev781143.app1042051;

final class Audio600989TrackDetailsListener
  implements RemoteTrackInfoTask.TrackListener
{
  final Audio600980 audio;
  final AudioItem item;

  Audio600989TrackDetailsListener(Audio600980 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLocationReady(String html, int status)
  {
    if ((status != -3) && (status != -1)) {
      return;
    }
    this.audio.lastBadHtml = html;
  }
  
  @Override
  public final void onTrackResolved(TrackInfo trackInfo)
  {
    this.audio.showTrackInfo(this.item, trackInfo);
  }
}
