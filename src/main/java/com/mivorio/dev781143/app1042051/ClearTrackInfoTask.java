/*
 * Runnable that closes the track-info progress dialog and shows the track info dialog with only
 * the item's own title and description, blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev781143.app1042051;

final class ClearTrackInfoTask implements Runnable {
    final Audio600992 activity;
    final AudioItem item;

    ClearTrackInfoTask(Audio600992 audio600992, AudioItem item) {
        this.activity = audio600992;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio600992.DIALOG_GET_TRACK_INFO);
        Audio600992.clearTrackInfoRequest(activity);
        Audio600992.refreshTrackInfoState(activity);
        // The fields are set before updateTrackInfoViews and showDialog are called, so both run
        // after the new values are in place.
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio600992.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio600992.DIALOG_TRACK_INFO);
    }
}
