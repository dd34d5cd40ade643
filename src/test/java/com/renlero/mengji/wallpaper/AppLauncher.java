/*
 * Starts the app through AppDriver, waits until the home status leaves its loading text, then
 * prints a text snapshot of the screen: status and count lines, one line per card with its
 * orientation badge and meta, the load-more label when it is visible, both current-wallpaper
 * statuses and the version. It asserts nothing, so it passes whenever the catalog loads and the
 * home status settles within waitFor's limit.
 */
package com.renlero.mengji.wallpaper;

import static com.renlero.mengji.wallpaper.AppDriver.text;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric hosts MainActivity against the API stand-in, and this prints what
 * the screen shows. Run it with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity activity = AppDriver.start().get();
        // The home status loads after the catalog, so it is waited on separately.
        AppDriver.waitFor(() -> !text(activity, R.id.currentHomeStatus).contains("正在讀取"));
        StringBuilder screen = new StringBuilder("\n== " + activity.getString(R.string.app_name) + " ==\n");
        screen.append(text(activity, R.id.statusText)).append('\n')
                .append(text(activity, R.id.resultCountText)).append('\n');
        ViewGroup grid = activity.findViewById(R.id.catalogGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            screen.append("- ").append(text(card, R.id.catalogTitle)).append(" [")
                    .append(text(card, R.id.catalogOrientationBadge)).append("] ")
                    .append(text(card, R.id.catalogMeta).replace('\n', ' ')).append('\n');
        }
        View loadMore = activity.findViewById(R.id.loadMoreButton);
        // The load-more label is printed only while the button is visible.
        if (loadMore.getVisibility() == View.VISIBLE) {
            screen.append("[").append(text(activity, R.id.loadMoreButton)).append("]\n");
        }
        screen.append("主畫面：").append(text(activity, R.id.currentHomeStatus)).append('\n')
                .append("鎖定畫面：").append(text(activity, R.id.currentLockStatus)).append('\n')
                .append(text(activity, R.id.versionText)).append('\n');
        System.out.println(screen);
    }
}
