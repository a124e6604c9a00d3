/*
 * Callback that closes dialog 3, clears the request, fills the track-info fields from the item and
 * the loaded TrackInfo, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev781143.app1042051;

final class Audio600980TrackInfoCallback
  implements InfoCallback
{
  final Audio600980 audio;
  final AudioItem item;

  Audio600980TrackInfoCallback(Audio600980 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio600980.clearTrackInfoRequest(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year empty; the title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio600980.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    // Here the state refresh runs after showingTrackInfo has been set to true.
    Audio600980.refreshTrackInfoState(this.audio);
    this.audio.showDialog(2);
  }
}
