/*
 * Drives the catalog screen against the stub's 24 wallpapers: paging, a failed load and its retry,
 * search with and without debounce, quick and advanced filters with their removable chips,
 * sorting, the empty-results reset, and filters kept across restart and recreation. The helpers
 * idle the main looper after a selection or chip click so its effects are applied before the next
 * assertion. idle250 advances Robolectric's clock 250 ms so a debounced search runs.
 */
package com.renlero.mengji.wallpaper;

import static com.renlero.mengji.wallpaper.AppDriver.cardTitles;
import static com.renlero.mengji.wallpaper.AppDriver.click;
import static com.renlero.mengji.wallpaper.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import wallpaperapi.WallpaperApiStub;

@RunWith(RobolectricTestRunner.class)
public class CatalogScreenTest {
    /**
     * The five titles the dragon suggestion and the topic filter must both show, in this order.
     */
    private static final List<String> DRAGONS =
            Arrays.asList("帥龍・雷霆之翼", "帥龍・烈焰霸主", "帥龍・深海守護者", "帥龍・天空之巔", "帥龍・古城傳說");

    private static void idle250() {
        // idleFor advances the looper clock and runs the delayed tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickChip(MainActivity activity, String label) {
        ViewGroup strip = activity.findViewById(R.id.activeFilterStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(label)) {
                strip.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void browseShowsBatchesWithThumbnails() {
        MainActivity activity = AppDriver.start().get();
        assertEquals("已載入 24 張桌布。", text(activity, R.id.statusText));
        assertEquals("共 24 張桌布", text(activity, R.id.resultCountText));
        // The first batch shows 18 of 24, and the button offers the remaining 6.
        assertEquals(18, cardTitles(activity).size());
        assertEquals("再載入 6 張", text(activity, R.id.loadMoreButton));
        ImageView first = ((ViewGroup) activity.findViewById(R.id.catalogGrid))
                .getChildAt(0).findViewById(R.id.catalogImage);
        // w01 is 1080 x 1920: a portrait card asks for 560 at most, so it decodes at a quarter.
        AppDriver.waitFor(() -> ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 270);
        // 1920 / 4 = 480, the same sample size that gives the width of 270.
        assertEquals(480, ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight());

        click(activity, R.id.loadMoreButton);
        // After the second batch all 24 are shown and the button is hidden.
        assertEquals(24, cardTitles(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.loadMoreButton).getVisibility());
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoads() {
        WallpaperApiStub.start();
        // Starting and then stopping the stub makes the activity's first load fail; the finally
        // restarts it so the retry and later tests have a server.
        WallpaperApiStub.stop();
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppDriver.waitFor(() -> activity.findViewById(R.id.retryCatalogButton).getVisibility() == View.VISIBLE);
        } finally {
            WallpaperApiStub.start();
        }
        assertTrue(text(activity, R.id.statusText).startsWith("無法取得桌布："));
        click(activity, R.id.retryCatalogButton);
        AppDriver.waitForCatalog(activity);
        assertEquals(18, cardTitles(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.retryCatalogButton).getVisibility());
    }

    @Test
    public void suggestionFiltersAfterDebounceAndChipClears() {
        MainActivity activity = AppDriver.start().get();
        click(activity, R.id.suggestionDragon);
        // The suggestion's search waits for the debounce, so right after the click the grid still
        // shows the first 18.
        assertEquals(18, cardTitles(activity).size());
        idle250();
        assertEquals(DRAGONS, cardTitles(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearSearchButton).getVisibility());
        // Removing the search chip clears the query; the count updates after the debounce.
        clickChip(activity, "搜尋：帥龍");
        idle250();
        assertEquals("共 24 張桌布", text(activity, R.id.resultCountText));
        assertEquals(View.GONE, activity.findViewById(R.id.clearSearchButton).getVisibility());
    }

    @Test
    public void searchActionFiltersAtOnceAndAutocompleteOffersTitles() {
        MainActivity activity = AppDriver.start().get();
        AutoCompleteTextView input = activity.findViewById(R.id.searchInput);
        List<String> offered = Arrays.asList(new String[input.getAdapter().getCount()]);
        for (int i = 0; i < offered.size(); i++) {
            offered.set(i, (String) input.getAdapter().getItem(i));
        }
        assertTrue(offered.containsAll(DRAGONS));
        input.setText("藍色 手機");
        // The search action filters at once, with no debounce idle before the count check.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Blue, mobile: w05 w12 w15 w16 w20 w24.
        assertEquals("共 6 張桌布", text(activity, R.id.resultCountText));
        click(activity, R.id.clearSearchButton);
        idle250();
        assertEquals("共 24 張桌布", text(activity, R.id.resultCountText));
    }

    @Test
    public void orientationFilterIsSavedAndShownAsChip() {
        MainActivity activity = AppDriver.start().get();
        click(activity, R.id.quickLandscapeButton);
        // 12 of the 24 are landscape.
        assertEquals("共 12 張桌布", text(activity, R.id.resultCountText));
        assertTrue(activity.findViewById(R.id.quickLandscapeButton).isSelected());
        assertEquals("landscape", activity.getSharedPreferences("dragon_maiden_prefs", Context.MODE_PRIVATE)
                .getString("filter_orientation", ""));
        // Removing the orientation chip returns the quick filter to all.
        clickChip(activity, "橫式");
        assertEquals("共 24 張桌布", text(activity, R.id.resultCountText));
        assertTrue(activity.findViewById(R.id.quickAllButton).isSelected());
    }

    @Test
    public void advancedFiltersCountChipsAndRestore() {
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = controller.get();
        click(activity, R.id.advancedFiltersButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topicSpinner).getVisibility());
        // Topic position 2 narrows the grid to the five dragon titles.
        select(activity, R.id.topicSpinner, 2);
        assertEquals(DRAGONS, cardTitles(activity));
        RadioGroup colors = activity.findViewById(R.id.colorGroup);
        assertEquals(10, colors.getChildCount());
        // Ten colour options; adding the one at index 5 to the topic leaves 3 matches.
        colors.getChildAt(5).performClick();
        assertEquals("共 3 張桌布", text(activity, R.id.resultCountText));
        // The button counts the active advanced filters: topic and colour make 2.
        assertEquals("進階篩選（2）", text(activity, R.id.advancedFiltersButton));
        select(activity, R.id.contentTypeSpinner, 2);
        assertEquals("共 0 張桌布", text(activity, R.id.resultCountText));
        // Removing the content-type chip brings back the 3 matches of topic and colour alone.
        clickChip(activity, "真人");
        assertEquals("共 3 張桌布", text(activity, R.id.resultCountText));

        // A new start restores the saved topic and colour.
        controller.pause().stop().destroy();
        MainActivity restarted = AppDriver.start().get();
        assertEquals("共 3 張桌布", text(restarted, R.id.resultCountText));
        assertEquals("進階篩選（2）", text(restarted, R.id.advancedFiltersButton));
    }

    @Test
    public void sortOrdersByEachKey() {
        MainActivity activity = AppDriver.start().get();
        // Sort position 3 puts these two titles first; position 1 puts the garden title first.
        select(activity, R.id.sortSpinner, 3);
        assertEquals("萌姬・雪國精靈", cardTitles(activity).get(0));
        assertEquals("帥龍・古城傳說", cardTitles(activity).get(1));
        select(activity, R.id.sortSpinner, 1);
        assertEquals("萌姬・櫻花庭院", cardTitles(activity).get(0));
    }

    @Test
    public void emptyResultsOfferResetAndPanelResets() {
        MainActivity activity = AppDriver.start().get();
        click(activity, R.id.quickPortraitButton);
        AutoCompleteTextView input = activity.findViewById(R.id.searchInput);
        input.setText("不存在的作品");
        idle250();
        ViewGroup grid = activity.findViewById(R.id.catalogGrid);
        assertEquals("共 0 張桌布", text(activity, R.id.resultCountText));
        // With no matches the grid holds an empty-state panel: child 0 is its message and child 2
        // the reset control.
        LinearLayout empty = (LinearLayout) grid.getChildAt(0);
        assertEquals("找不到符合條件的桌布", ((TextView) empty.getChildAt(0)).getText().toString());
        empty.getChildAt(2).performClick();
        assertEquals("共 24 張桌布", text(activity, R.id.resultCountText));
        assertEquals("已重設搜尋與全部篩選條件。", text(activity, R.id.statusText));
        // The reset also empties the search box.
        assertEquals("", input.getText().toString());

        click(activity, R.id.advancedFiltersButton);
        select(activity, R.id.topicSpinner, 2);
        // The panel's reset returns the topic spinner to position 0 as well.
        click(activity, R.id.resetFiltersButton);
        assertEquals("共 24 張桌布", text(activity, R.id.resultCountText));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.topicSpinner)).getSelectedItemPosition());
    }

    @Test
    public void recreationKeepsOrientationAndOpenPanel() throws InterruptedException {
        ActivityController<MainActivity> controller = AppDriver.start();
        click(controller.get(), R.id.quickPortraitButton);
        click(controller.get(), R.id.advancedFiltersButton);
        // Recreation keeps the portrait filter and the open panel, and the catalog loads again.
        controller.recreate();
        MainActivity activity = controller.get();
        AppDriver.waitForCatalog(activity);
        assertTrue(activity.findViewById(R.id.quickPortraitButton).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topicSpinner).getVisibility());
        assertEquals("共 12 張桌布", text(activity, R.id.resultCountText));

        // Turned once its catalog answer is queued: the answer then reaches a destroyed screen.
        ActivityController<MainActivity> loading = Robolectric.buildActivity(MainActivity.class).create();
        // Waits up to about 20 s until the main looper has queued work, meaning the catalog answer
        // has been posted.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Recreating now hands that queued answer to the destroyed instance, and the new one must
        // still load with the saved portrait filter.
        loading.recreate();
        AppDriver.waitForCatalog(loading.get());
        assertEquals("共 12 張桌布", text(loading.get(), R.id.resultCountText));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSetsHeroHeight() {
        MainActivity activity = AppDriver.start().get();
        // In landscape the hero card's layout height is set to exactly 210.
        assertEquals(210, activity.findViewById(R.id.heroCard).getLayoutParams().height);
    }

    @Test
    @Config(fontScale = 1.3f)
    public void largeFontStacksPreviewsAndSheetControls() {
        MainActivity activity = AppDriver.start().get();
        // At font scale 1.3 the preview row and the sheet's engagement row both switch to
        // vertical.
        assertEquals(LinearLayout.VERTICAL,
                ((LinearLayout) activity.findViewById(R.id.currentPreviewRow)).getOrientation());
        ((ViewGroup) activity.findViewById(R.id.catalogGrid)).getChildAt(0).performClick();
        LinearLayout actions = AppDriver.sheet().findViewById(R.id.engagementActionRow);
        assertEquals(LinearLayout.VERTICAL, actions.getOrientation());
    }

    @Test
    public void versionFooterShowsManifestVersion() {
        MainActivity activity = AppDriver.start().get();
        // The footer pairs the app name with the manifest's version name.
        assertEquals("帥龍萌姬桌布館 · 版本 1.0.0", text(activity, R.id.versionText));
    }
}
