/*
 * Drives the real Entry under Robolectric in two launches. During the first launch the gallery
 * loads and the ad images are expected to be cached. The second launch is expected to find those
 * images and start Hours. Progress is polled by idling the main looper, so posted work and image
 * callbacks run, then sleeping briefly so background downloads can advance. Each step prints what
 * it saw and asserts nothing, so a slow or failed download shows up in the output, not as a test
 * failure.
 */
package com.belviren.alcyone.countrywoman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belviren.alcyone.StringTable;
import com.belviren.alcyone.maia.market.Hours;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/**
 * Not a test: starts the app as Android would, with Robolectric as its host, for the README's
 * start command (the image server from stubs/ running). It starts Entry, shows the gallery, waits
 * for the ad images to be cached and starts Entry again, which opens the launch-screen ad. What
 * each screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartEntry {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, including Entry's logged events, to standard output.
        ShadowLog.stream = System.out;
        // the host's part: Android creates the manifest's providers, Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dwasoft.DragonWorldAdventures.com.squareup.picasso");

        ActivityController<Entry> first = Robolectric.buildActivity(Entry.class).setup();
        // The gallery is the content frame's only child, because Entry passes it straight to
        // setContentView.
        RecyclerView gallery = (RecyclerView) ((ViewGroup) first.get().findViewById(android.R.id.content)).getChildAt(0);
        // The directory the ad images are cached in: the storage path with strings[9] appended.
        File cache = new File(first.get().getStoragePath() + StringTable.strings[9]);
        // Waits at most 40 rounds of 250 ms of looper time plus 50 ms of sleep, about 2 s of real
        // waiting. It stops once every thumbnail has a drawable and exactly two .png files exist,
        // the Red and Green Quest ads that MarketTest checks. On timeout it goes on and prints
        // whatever state it reached.
        for (int i = 0; i < 40 && !(loaded(gallery) && cached(cache).length == 2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View item = gallery.getChildAt(i);
            // The x position shows the horizontal layout, and describe adds the image's size and
            // top-left colour.
            System.out.println("gallery thumbnail " + i + " at x=" + item.getLeft() + ": " + describe((ImageView) item));
        }
        System.out.println("ad images cached: " + String.join(", ", cached(cache)));
        // The full lifecycle runs so that onDestroy releases the first manager before the second
        // start.
        first.pause().stop().destroy();

        Entry second = Robolectric.buildActivity(Entry.class).setup().get();
        // The second onCreate called launchNextGame. With the images cached, the recorded intent
        // should target Hours with link and image extras. Otherwise nothing is recorded.
        Intent ad = shadowOf(second).getNextStartedActivity();
        System.out.println("second start opens: " + (ad == null ? "nothing" : ad.getComponent().getClassName() + " " + ad.getExtras()));
        if (ad != null) {
            // Starting Hours with the same intent gives it the extras its onCreate reads.
            Hours hours = Robolectric.buildActivity(Hours.class, ad).setup().get();
            ImageView image = (ImageView) ((ViewGroup) hours.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("launch-screen ad: " + describe(image));
        }
    }

    /** The whole downloads: a partial one ends in ".part". */
    private static String[] cached(File cache) {
        // list returns null when the directory does not exist yet, so null becomes an empty array
        // and callers can read length.
        String[] files = cache.list((dir, name) -> name.endsWith(".png"));
        return files == null ? new String[0] : files;
    }

    private static boolean loaded(RecyclerView gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            // A thumbnail without a drawable is still loading, so the whole gallery counts as not
            // loaded.
            if (((ImageView) gallery.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        // An empty gallery also counts as not loaded, so the wait cannot end before any item is
        // laid out.
        return gallery.getChildCount() > 0;
    }

    private static String describe(ImageView view) {
        // Covers both a null drawable and any drawable that is not a bitmap.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return "no image";
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Masking with 0xFFFFFF drops the alpha byte, so an opaque red pixel 0xFFFF0000 prints as
        // #FF0000.
        return bitmap.getWidth() + "x" + bitmap.getHeight() + String.format(" #%06X", bitmap.getPixel(0, 0) & 0xFFFFFF);
    }
}
