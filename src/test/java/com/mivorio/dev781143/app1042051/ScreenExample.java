/*
 * Prints what the chosen screen shows and saves a picture of its window, asserting nothing;
 * running under JUnit is what lets Robolectric host the screen.
 */
package com.mivorio.dev781143.app1042051;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example, not a test: opens the screen named by -Dscreen= (Audio600980 by default) as
 * Android would, with AudioService bound and started services delivered, lets it run, prints what
 * it shows and saves a picture of its window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenExample {
    @Test
    public void run() throws Exception {
        // Makes the playback time out of 0:01, as ScreensTest expects.
        AudioServiceTest.mediaLastsOneSecond();
        final TestSupport.Services services = new TestSupport.Services();
        services.bind(AudioService.class);
        // Class.forName returns Class<?>, so this cast is unchecked. For example,
        // -Dscreen=Audio600992 loads that class from this package.
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                ScreenExample.class.getPackage().getName() + "." + System.getProperty("screen", "Audio600980"));
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the list has laid out at least one row.
        services.waitFor(() -> recycler.getChildCount() > 0);
        AudioServiceTest.idle(1000);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("  track: " + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + "  play button " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", pause button " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        final View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup; ARGB_8888 keeps full colour and
        // alpha.
        final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        // Ends the bound and started services so they do not outlive the run.
        services.destroy();
    }
}
