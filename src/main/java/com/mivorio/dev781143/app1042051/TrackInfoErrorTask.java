/*
 * Runnable that ends a failed track info request by closing its progress dialog and showing a long
 * error toast.
 */
package com.mivorio.dev781143.app1042051;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio600992 activity;

    TrackInfoErrorTask(Audio600992 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The dialog is removed rather than only dismissed.
        activity.removeDialog(Audio600992.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
