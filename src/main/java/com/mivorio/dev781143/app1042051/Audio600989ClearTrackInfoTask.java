/*
 * Runnable that closes dialog 3, clears the pending track-info request, then shows dialog 2 using
 * only the item's title and description, with artist, album, year and shoutcast emptied.
 */
package com.mivorio.dev781143.app1042051;

final class Audio600989ClearTrackInfoTask
  implements Runnable
{
  final Audio600980 audio;
  final AudioItem item;

  Audio600989ClearTrackInfoTask(Audio600980 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio600980.clearTrackInfoRequest(this.audio);
    Audio600980.refreshTrackInfoState(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The views are refreshed from these fields before showingTrackInfo is set and the dialog
    // opens, so the dialog shows the new values.
    Audio600980.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
