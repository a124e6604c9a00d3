/*
 * Checks that the manifest routes the audio-becoming-noisy broadcast for this package to
 * SoundboardIntentReceiver, and that receiving it starts no service and sends nothing further.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardIntentReceiverTest {
    @Test
    public void takesItsBroadcastAndChangesNothing() {
        final Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                .setPackage(TestSupport.context().getPackageName());
        final List<ResolveInfo> receivers = TestSupport.context().getPackageManager().queryBroadcastReceivers(noisy, 0);
        // Only the first resolved receiver is checked, so this receiver must be the first match.
        assertEquals(SoundboardIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
        TestSupport.context().sendBroadcast(noisy);
        // A condition that holds at once makes waitFor idle the main looper a single time, which
        // is enough to run the receiver.
        TestSupport.waitFor(() -> true);
        assertNull(shadowOf(TestSupport.context()).getNextStartedService());
        // The one recorded broadcast is the test's own.
        assertEquals(1, shadowOf(TestSupport.context()).getBroadcastIntents().size());
    }
}
