/*
 * A BroadcastReceiver with an empty handler, so broadcasts delivered to it have no effect.
 */
package com.mivorio.dev781143.app1042051;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Received broadcasts are ignored.
    }
}
