/*
 * Listener that passes resolved track info to the activity and keeps the HTML returned with
 * certain result codes.
 */
package com.mivorio.dev781143.app1042051;

final class TrackDetailsListener implements RemoteTrackInfoTask.TrackListener {
    final Audio600992 activity;
    final AudioItem item;

    TrackDetailsListener(Audio600992 audio600992, AudioItem item) {
        activity = audio600992;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLocationReady(String html, int result) {
        // Only results -3 and -1 store the HTML in lastBadHtml; any other code leaves it
        // unchanged.
        if (result == -3 || result == -1) {
            activity.lastBadHtml = html;
        }
    }
}
