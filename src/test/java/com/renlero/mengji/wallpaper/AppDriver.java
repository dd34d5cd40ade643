/*
 * Test helpers that start the API stub and MainActivity and block until the catalog has loaded, so
 * each test begins with cards on screen. waitFor is the synchronisation point: the app's requests
 * finish on other threads and post results to the main looper, which Robolectric runs only when
 * idled, so it alternates idling and short sleeps. text, click and sheet read views, or act and
 * then drain the looper so posted work has run.
 */
package com.renlero.mengji.wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import wallpaperapi.WallpaperApiStub;

/** Starts the API stand-in and MainActivity as the app joins them, and waits on its threads. */
final class AppDriver {
    private AppDriver() {
    }

    static ActivityController<MainActivity> start() {
        // The stub starts before setup, because setup already begins loading the catalog.
        WallpaperApiStub.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForCatalog(controller.get());
        return controller;
    }

    static void waitForCatalog(MainActivity activity) {
        waitFor(() -> text(activity, R.id.statusText).startsWith("已載入"));
    }

    /** Runs the main looper's posted work until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the background requests run in real time, not
        // on Robolectric's clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs any results posted since the last pass, so the condition sees
            // them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives the background threads time to finish before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Draining the looper makes work posted by the click's handler take effect before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, after its opening work has run. */
    static Dialog sheet() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The titles of the cards the grid shows, in order. */
    static List<String> cardTitles(Activity activity) {
        ViewGroup grid = activity.findViewById(R.id.catalogGrid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View title = grid.getChildAt(i).findViewById(R.id.catalogTitle);
            // Children without a title view, such as an empty-results panel, are skipped.
            if (title != null) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }
}
