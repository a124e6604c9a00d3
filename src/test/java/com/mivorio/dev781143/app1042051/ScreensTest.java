/*
 * Tests the player screens Audio600980 and Audio600992 under Robolectric while AudioService is
 * bound for the whole test. open starts a screen, records its controller so that the After method
 * can tear down any screen still alive, and waits until both the rows and the track title show.
 * Actions on a screen are followed by settle or contextItem, which deliver started services and
 * then idle, so that commands reach AudioService and its updates come back before the assertions
 * run. The tests cover track listing, playback buttons, shuffle and repeat persistence, the
 * track-info dialog, and setting a sound and sharing.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * The bound service instance. Tests read playback state from it directly instead of from the
     * screen.
     */
    private AudioService audio;

    @Before
    public void bindAudioService() {
        // Done before binding, so the bound service plays one-second tracks.
        AudioServiceTest.mediaLastsOneSecond();
        audio = services.bind(AudioService.class);
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Stops the screens and services, which unhooks their receivers from the shared broadcast manager. */
    @After
    public void destroyScreensAndServices() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens that a test has already destroyed are not put through the lifecycle again.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Ending the services as well unhooks their receivers, as the comment above says.
        services.destroy();
    }

    /**
     * setup() runs the screen through create, start and resume. The wait needs at least one row
     * and a non-null track title.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        services.waitFor(() -> rows(controller.get()).size() > 0 && text(controller.get(), R.id.track_title) != null);
        return controller;
    }

    private static List<String> rows(Activity screen) {
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private static String text(Activity screen, int id) {
        final CharSequence text = ((TextView) screen.findViewById(id)).getText();
        // A null text is returned as null so that open can wait for the title to appear.
        return text != null ? text.toString() : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Activity screen) {
        // A fresh menu on each call, so its items and checked states come only from the screen's
        // own callbacks.
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private void contextItem(Activity screen, int group, int position) {
        // The item id is the row position and the group selects the command. Group 6 opens track
        // info, 3 sets a sound and 4 shares, so group 6 with position 2 shows the third track's
        // info.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        services.deliver();
        AudioServiceTest.idle(20);
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AudioServiceTest.idle(20);
    }

    private void settle() {
        // Two deliver-and-idle rounds. The tests call this after each action before reading the
        // service or the screen.
        services.deliver();
        AudioServiceTest.idle(20);
        services.deliver();
        AudioServiceTest.idle(20);
    }

    @Test
    public void eachScreenListsItsTracks() {
        final Audio600992 fixed = open(Audio600992.class).get();
        // Audio600992 has a fixed list and no refresh item in its options menu.
        assertEquals("Audio B", fixed.getTitle().toString());
        assertEquals("[Track one, Track two, Live stream]", rows(fixed).toString());
        assertNull(optionsMenu(fixed).findItem(R.id.refresh));

        final ActivityController<Audio600980> first = open(Audio600980.class);
        assertEquals("[First track, Second track, Local live stream]", rows(first.get()).toString());
        // Audio600980 saves the playlist it expanded, and records status SAVED in preferences
        // named after its action prefix without the trailing dot.
        services.waitFor(() -> TestSupport.context().getFileStreamPath("Audio600980_playlist.json").exists());
        assertEquals("SAVED", TestSupport.context().getSharedPreferences(
                Audio600980_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), 0).getString("STATUS", ""));
        final Menu menu = optionsMenu(first.get());
        assertNotNull(menu.findItem(R.id.refresh));
        // The refresh item's action view is collapsed at this point.
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        first.pause().stop().destroy();

        // Listens before the second open. Only PLAYLIST_LOADED arrives, so the reopened screen
        // reads the saved file instead of expanding again.
        final TestSupport.Broadcasts manager = new TestSupport.Broadcasts(
                Audio600980_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Audio600980_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        final Audio600980 again = open(Audio600980.class).get();
        assertEquals("[PLAYLIST_LOADED]", manager.actions().toString());
        assertEquals(3, rows(again).size());
    }

    @Test
    public void aRowTapPlaysAndTheButtonsControlTheService() {
        final Audio600992 screen = open(Audio600992.class).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        settle();
        assertTrue(text(screen, R.id.track_title).contains("Track one"));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        settle();
        // The second tap switched the service to row 1.
        assertEquals("Track two", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertTrue(text(screen, R.id.track_title).contains("Track two"));
        // 0:01 is the one-second length set up in bindAudioService.
        assertEquals("0:01", text(screen, R.id.time_total));
        // While playing, the play button is GONE and the pause button is VISIBLE.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        settle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // From index 1, next goes to 2, and two prev clicks go back through 1 to 0.
        click(screen, R.id.next);
        settle();
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        settle();
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertTrue(text(screen, R.id.track_title).contains("Track one"));

        // Stop is an options menu item rather than a button; afterwards the current time reads
        // 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    private static int icon(Activity screen, int id) {
        // The drawable's source resource, which is what the repeat assertions compare.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() {
        final ActivityController<Audio600980> controller = open(Audio600980.class);
        final Audio600980 screen = controller.get();
        // After shuffling, the rows must follow the service's new playlist order.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        settle();
        final List<String> order = new ArrayList<>();
        for (int i = 0; i < audio.getPlaylist().size(); i++) {
            order.add(audio.getPlaylist().getItem(i).title);
        }
        assertEquals(order, rows(screen));
        // Repeat cycles on each click: the first click repeats one track and the second repeats
        // all tracks, each with its own icon.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
        // Set through the menu, then checked after the screen has been destroyed and reopened.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        final Audio600980 again = open(Audio600980.class).get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again, R.id.indicator_repeat));
        final Menu menu = optionsMenu(again);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The service keeps shuffle off across the reopened screen.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndFileDetails() throws Exception {
        // While hold is true, the handler waits on slow before writing, which keeps a lookup
        // running for the cancel check.
        final CountDownLatch slow = new CountDownLatch(1);
        final AtomicBoolean hold = new AtomicBoolean();
        final HttpServer server = TestSupport.server(exchange -> {
            final byte[] body = "<html><body>12,1,30,100,9,128,Live song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (hold.get()) {
                    slow.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            final ActivityController<Audio600992> controller = open(Audio600992.class);
            final Audio600992 screen = controller.get();
            // Points the live stream item at the local server so that its info lookup reaches this
            // handler.
            audio.getPlaylist().getItem(2).uri = TestSupport.url(server, "/live");
            contextItem(screen, 6, 2);
            services.waitFor(() -> screen.showingTrackInfo);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog shows the listener counts and the song title taken from the served page.
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            assertTrue(text(dialog, R.id.title_text).contains("Live song"));
            ok(dialog);
            assertFalse(screen.showingTrackInfo);
            // Robolectric prepares a managed dialog only when it creates it, Android each time it shows
            screen.removeDialog(2);

            // Row 0 is a plain track, so its dialog shows the title and description without a
            // server lookup.
            contextItem(screen, 6, 0);
            services.waitFor(() -> screen.showingTrackInfo);
            dialog = ShadowDialog.getLatestDialog();
            assertEquals("Track one", text(dialog, R.id.title_text));
            assertEquals("A short silent track", text(dialog, R.id.description_text));

            // the dialog's fields and the status text outlive a recreated screen
            final String status = text(screen, R.id.track_title);
            // recreate() makes a new activity instance; the assertions that follow read it, not
            // screen.
            final Audio600992 recreated = controller.recreate().get();
            AudioServiceTest.idle(20);
            assertEquals(status, text(recreated, R.id.track_title));
            assertEquals("Track one", recreated.trackInfoTitle);
            assertTrue(recreated.showingTrackInfo);
            assertEquals("A short silent track", recreated.trackInfoDescription);

            // cancelling the progress dialog cancels the lookup
            hold.set(true);
            // With hold set, the server stalls, so the lookup is still running when its progress
            // dialog is cancelled.
            contextItem(recreated, 6, 2);
            // Kept before the cancel, because the screen clears trackInfoTask once the task ends.
            final CancellableTask task = recreated.trackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            AudioServiceTest.idle(20);
            assertTrue(((RemoteTrackInfoTask) task).isCancelled());
            slow.countDown();
            services.waitFor(() -> recreated.trackInfoTask == null);
            AudioServiceTest.idle(100);
            // The cancelled lookup must not replace the dialog fields that were already there.
            assertEquals("Track one", recreated.trackInfoTitle);
        } finally {
            // Released here too, so a failed assertion cannot leave the server thread waiting
            // before stop.
            slow.countDown();
            server.stop(0);
        }
    }

    @Test
    public void setsASoundAndShares() {
        final Audio600992 screen = open(Audio600992.class).get();
        // Storage permissions are granted and storage is mounted, so the WRITE_SETTINGS app-op is
        // the only thing that changes the outcome below.
        shadowOf(TestSupport.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the op denied, the screen asks first; OK sends the user to the system settings
        // page, and no service starts.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        final RoboMenuItem alarm = new RoboMenuItem(0);
        alarm.setGroupId(3);
        screen.onContextItemSelected(alarm);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ok(ask);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(TestSupport.context()).peekNextStartedService());

        // With the op allowed, no dialog is shown and SetRingtoneService is started directly for
        // row 0 with type 4.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        screen.onContextItemSelected(alarm);
        final Intent set = shadowOf(TestSupport.context()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        final AudioItem item = set.getParcelableExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.AUDIO_ITEM");
        assertEquals("silence1.wav", item.uri);
        assertEquals(4, set.getIntExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_TYPE", 0));

        final RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        final Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share intent may be wrapped in a chooser, so it is unwrapped before its action is
        // checked.
        final Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Position 1 shares the second track.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Track two"));
    }
}
