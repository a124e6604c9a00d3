/*
 * Callback that closes the progress dialog, fills the activity's track info fields from the loaded
 * metadata or blanks them when none arrived, and then shows the track info dialog.
 */
package com.mivorio.dev781143.app1042051;

final class TrackInfoCallback implements InfoCallback {
    final Audio600992 activity;
    final AudioItem item;

    TrackInfoCallback(Audio600992 audio600992, AudioItem item) {
        this.activity = audio600992;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo metadata) {
        activity.removeDialog(Audio600992.DIALOG_GET_TRACK_INFO);
        Audio600992.clearTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with empty artist, album and year and only the
        // item's own title.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every path because this callback never supplies it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio600992.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Unlike ClearTrackInfoTask, this refreshes the request state after the views are updated
        // and just before the dialog is shown.
        Audio600992.refreshTrackInfoState(activity);
        activity.showDialog(Audio600992.DIALOG_TRACK_INFO);
    }
}
