/*
 * Brings up MainActivity for a look at its first screen. It points the app at a fresh API server,
 * waits until the first list has rows, then prints their text and saves a screenshot. The waits
 * alternate simulated main-looper time with real sleeps, because the responses arrive on other
 * threads.
 */
package com.example.freemusicarchive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import fmastub.FmaApiStub;
import ss.download.lagu.free.music.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, the phone's stand-in, against the API stand-in: Android creates
 * the Application from the manifest, then MainActivity is built and set up. Prints the action
 * bar's title and each shown row, and writes target/start.png. Run by the README's start command,
 * not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FmaApiStub api = new FmaApiStub(0);
        // Set before the activity is built, so the address is in place when the first list starts
        // loading.
        System.setProperty("fma.api.url", api.getUrl());
        // setup() takes the activity through create, start and resume, so the first fragment is
        // attached and its views exist by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // At most twenty seconds of wall time; the loop ends early once the list has any row.
        long deadline = System.currentTimeMillis() + 20000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            // idleFor runs main-looper callbacks due within the next 10 ms, and the sleep gives
            // background threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Picasso delivers the covers in batches a little later.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // text() flattens each row's TextViews, and trim drops the trailing separator.
            System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i)).trim());
        }
        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 at the decor view's laid-out size; native graphics mode makes the drawn pixels
        // real.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // For lossless PNG the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
        api.stop();
    }

    /**
     * Depth-first: a TextView gives its text plus two spaces, a ViewGroup gives its children in
     * order, anything else gives nothing; a row with TextViews "A" and "B" yields "A  B  ".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "  ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
