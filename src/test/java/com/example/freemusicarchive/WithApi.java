/*
 * Base of the app's Robolectric tests: before each test it starts FmaApiStub on a free loopback
 * port and sets the fma.api.url system property to its address, and it stops the server
 * afterwards. Its static helpers build on each other. openList builds the launcher and calls
 * loaded, loaded waits on the fragment's loading flag, and tapRow scrolls a row into view and
 * clicks it. All waiting goes through waitFor.
 */
package com.example.freemusicarchive;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.fragment.BaseListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import fmastub.FmaApiStub;
import ss.download.lagu.free.music.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in for each test and points the app's API setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApi {
    protected FmaApiStub api;

    @Before
    public void startApi() throws IOException {
        // Port 0 lets the system choose a free port, so every test gets its own server.
        api = new FmaApiStub(0);
        System.setProperty("fma.api.url", api.getUrl());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Moves the main looper's clock until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 20000 ms from now; a condition that is already true
        // returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round moves the looper 10 ms and sleeps 5 ms of real time, giving work on other
            // threads a chance to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher, switched to a list by its menu item (0 keeps Recent). */
    public static MainActivity openList(int menuItem) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (menuItem != 0) {
            shadowOf(activity).clickMenuItem(menuItem);
        }
        loaded(activity);
        return activity;
    }

    /** The shown list once its first load has answered. */
    @SuppressWarnings("unchecked")
    public static <T> BaseListFragment<T> loaded(AppCompatActivity activity) {
        // The first idle lets the activity's fragment transaction run so findFragmentById finds
        // the list; the cast is unchecked, so a wrong T shows up only when the items are used.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        BaseListFragment<T> list = (BaseListFragment<T>) fragment;
        waitFor(() -> !list.loading);
        // The second idle runs what the finished load posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    public static <T> List<String> names(BaseListFragment<T> list, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        for (T item : list.items) {
            names.add(name.apply(item));
        }
        return names;
    }

    /** Scrolls the row at that position into view and taps it. */
    public static void tapRow(AppCompatActivity activity, int position) {
        recycler(activity).scrollToPosition(position);
        // Rows are laid out only as the looper runs, so the holder is awaited before its item view
        // is clicked.
        waitFor(() -> recycler(activity).findViewHolderForAdapterPosition(position) != null);
        recycler(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    public static RecyclerView recycler(AppCompatActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }
}
