/*
 * Drives the sheet dialog that a catalog card opens, against the API stub that AppDriver starts:
 * each test starts MainActivity, opens a card by title, acts on the sheet and polls with waitFor
 * until background work has updated the screen or the server. Server state is read back through
 * ApiClient, with stats for per-wallpaper counters and profile for this install's votes,
 * favourites and current wallpaper. The client id in the app's shared preferences is what ties
 * profile reads to the profile the app writes. Other tests cover the current-wallpaper card,
 * MediaStore saving and the backdrop activity.
 */
package com.renlero.mengji.wallpaper;

import static com.renlero.mengji.wallpaper.AppDriver.click;
import static com.renlero.mengji.wallpaper.AppDriver.text;
import static com.renlero.mengji.wallpaper.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {

    /** Taps the card with this title and returns the sheet it opens. */
    private static Dialog open(MainActivity activity, String title) {
        // Scans the grid in order and clicks the first card whose title matches; sheet() then
        // idles the looper so the dialog's opening work has run.
        ViewGroup grid = activity.findViewById(R.id.catalogGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (text(card, R.id.catalogTitle).equals(title)) {
                card.performClick();
                return AppDriver.sheet();
            }
        }
        throw new AssertionError("no card " + title);
    }

    private static String clientId(Context context) {
        // Returns an empty string when no id has been stored, which would make profile read
        // another id's profile.
        return context.getSharedPreferences("dragon_maiden_prefs", Context.MODE_PRIVATE).getString("client_id", "");
    }

    private static JSONObject stats(String id) throws Exception {
        // Counters are read with a fixed client id and picked out of the wallpapers object by
        // wallpaper id.
        return ApiClient.get("https://wallpaper-api.example/api/stats/read?client_id=x")
                .getJSONObject("wallpapers").getJSONObject(id);
    }

    private static JSONObject profile(Context context) throws Exception {
        return ApiClient.get("https://wallpaper-api.example/api/preferences/read?client_id=" + clientId(context))
                .getJSONObject("profile");
    }

    private static int count(String id, String key) {
        try {
            return stats(id).getInt(key);
        } catch (Exception e) {
            // Wrapped because count is called inside BooleanSupplier lambdas, which cannot throw
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void cardOpensSheetRecordsViewAndCloses() {
        MainActivity activity = AppDriver.start().get();
        // Read before opening, so the view that opening records shows up as exactly one more.
        int views = count("w01", "views");
        Dialog sheet = open(activity, "萌姬・櫻花庭院");
        assertTrue(sheet.isShowing());
        assertEquals("萌姬・櫻花庭院", text(sheet.findViewById(android.R.id.content), R.id.selectedTitle));
        assertTrue(((ViewGroup) activity.findViewById(R.id.catalogGrid)).getChildAt(0).isSelected());
        // The view is recorded in the background, so the counter is polled rather than read once.
        waitFor(() -> count("w01", "views") == views + 1);
        sheet.findViewById(R.id.closeActionSheetButton).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void likeAndDislikeShowServerVoteAndCounts() {
        MainActivity activity = AppDriver.start().get();
        Dialog sheet = open(activity, "帥龍・烈焰霸主");
        TextView like = sheet.findViewById(R.id.likeButton);
        TextView dislike = sheet.findViewById(R.id.dislikeButton);
        // The like button's text is its current count, so parsing it gives the starting number.
        int likes = Integer.parseInt(like.getText().toString());
        like.performClick();
        waitFor(like::isSelected);
        assertEquals(String.valueOf(likes + 1), like.getText().toString());
        // Switching to dislike must clear the like and take its count back to the starting value.
        dislike.performClick();
        waitFor(dislike::isSelected);
        assertFalse(like.isSelected());
        assertEquals(String.valueOf(likes), like.getText().toString());
        // A second dislike withdraws the vote; the wait also requires the button to be enabled
        // again, so the status check runs only after that.
        dislike.performClick();
        waitFor(() -> !dislike.isSelected() && dislike.isEnabled());
        assertEquals("已更新作品狀態。", text(sheet.findViewById(android.R.id.content), R.id.sheetStatusText));
    }

    @Test
    public void favouriteTogglesServerList() throws Exception {
        MainActivity activity = AppDriver.start().get();
        Dialog sheet = open(activity, "自然之息・森林晨光");
        View favorite = sheet.findViewById(R.id.favoriteButton);
        favorite.performClick();
        waitFor(favorite::isSelected);
        // After one toggle the server's favourites list holds just this card's id.
        assertEquals("[\"w03\"]", profile(activity).getJSONArray("favorites").toString());
        favorite.performClick();
        waitFor(() -> !favorite.isSelected() && favorite.isEnabled());
        assertEquals(0, profile(activity).getJSONArray("favorites").length());
    }

    @Test
    public void applySetsBothScreensAndShowsCurrentCard() throws Exception {
        MainActivity activity = AppDriver.start().get();
        int downloads = count("w02", "downloads");
        Dialog sheet = open(activity, "帥龍・雷霆之翼");
        View content = sheet.findViewById(android.R.id.content);
        // This card shows the crop-mode section before applying.
        assertEquals(View.VISIBLE, content.findViewById(R.id.cropModeSection).getVisibility());
        content.findViewById(R.id.applyButton).performClick();
        waitFor(() -> text(content, R.id.sheetStatusText).startsWith("已將"));
        assertEquals("已將「帥龍・雷霆之翼」套用至主畫面與鎖定畫面（主畫面高度滿版保留橫圖；鎖定畫面固定直式裁切）。",
                text(content, R.id.sheetStatusText));
        WallpaperManager manager = WallpaperManager.getInstance(activity);
        Bitmap home = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The home bitmap keeps the full 1280 height and stays wider than tall, while the lock
        // bitmap is cut to a 720-wide portrait.
        assertEquals(1280, home.getHeight());
        assertTrue(home.getWidth() > home.getHeight());
        assertEquals(720, shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK).getWidth());
        waitFor(() -> text(activity, R.id.currentLockStatus).startsWith("帥龍・雷霆之翼 · 已確認"));
        assertTrue(text(activity, R.id.currentHomeStatus).startsWith("帥龍・雷霆之翼 · 已確認"));
        assertEquals("使用中", text(activity, R.id.currentHomeBadge));
        assertEquals("w02", profile(activity).getString("current"));
        // Applying also counts as one download on the server.
        waitFor(() -> count("w02", "downloads") == downloads + 1);
    }

    @Test
    public void downloadSavesIntoMediaStore() {
        MainActivity activity = AppDriver.start().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow numbers inserts from 1 and has no MediaStore behind it: the test holds the file.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        Dialog sheet = open(activity, "萌姬・星夜魔法少女");
        View content = sheet.findViewById(android.R.id.content);
        content.findViewById(R.id.downloadButton).performClick();
        waitFor(() -> text(content, R.id.sheetStatusText).startsWith("下載"));
        assertEquals("下載完成，已存到 圖片/帥龍萌姬桌布館/萌姬-星夜魔法少女-w05.jpg", text(content, R.id.sheetStatusText));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/帥龍萌姬桌布館", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(saved.size() > 0);
        // The later update clears IS_PENDING to 0, which releases the file once its bytes are
        // written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void currentCardRefreshesAndLockPreviewOpensFullScreen() {
        MainActivity activity = AppDriver.start().get();
        // Waits until the lock status leaves its loading text, so the empty-preview toast is the
        // one checked.
        waitFor(() -> !text(activity, R.id.currentLockStatus).startsWith("正在"));
        activity.findViewById(R.id.currentLockImage).performClick();
        assertEquals("目前沒有可放大的鎖定畫面桌布。", ShadowToast.getTextOfLatestToast());

        Dialog sheet = open(activity, "萌姬・櫻花庭院");
        // Choosing the lock target makes the apply below set only the lock screen.
        sheet.findViewById(R.id.targetLock).performClick();
        sheet.findViewById(R.id.applyButton).performClick();
        waitFor(() -> text(activity, R.id.currentLockStatus).startsWith("萌姬・櫻花庭院"));
        sheet.dismiss();
        activity.findViewById(R.id.refreshCurrentButton).performClick();
        // Refresh shows the loading text synchronously, before the background read answers.
        assertEquals("正在讀取目前桌布…", text(activity, R.id.currentLockStatus));
        waitFor(() -> text(activity, R.id.currentLockStatus).startsWith("萌姬・櫻花庭院 · 已確認"));
        // Only the lock screen was set here, so the home badge stays unconfirmed.
        assertEquals("未確認", text(activity, R.id.currentHomeBadge));

        activity.findViewById(R.id.currentLockImage).performClick();
        Dialog full = AppDriver.sheet();
        assertTrue(full.isShowing());
        ViewGroup root = (ViewGroup) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the full-screen dialog's root is its close control.
        root.getChildAt(1).performClick();
        assertFalse(full.isShowing());

        click(activity, R.id.currentSettingsShortcut);
        // Idling for a second lets the smooth scroll's posted steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frames: run the frame's scroll step that ends the smooth scroll.
        activity.findViewById(R.id.mainScroll).computeScroll();
        assertEquals(activity.findViewById(R.id.currentWallpaperCard).getTop(),
                activity.findViewById(R.id.mainScroll).getScrollY());
    }

    @Test
    public void actualPreviewOpensBackdropShowingWallpaper() {
        MainActivity activity = AppDriver.start().get();
        click(activity, R.id.actualWallpaperPreviewButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperBackdropActivity.class.getName(), intent.getComponent().getClassName());
        activity.findViewById(R.id.currentHomeImage).performClick();
        // Tapping the home preview starts the same backdrop activity as the preview button.
        assertEquals(intent.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());

        Activity backdrop = Robolectric.buildActivity(WallpaperBackdropActivity.class, intent).setup().get();
        // The window flag comes from the activity's theme, since the activity's code sets none.
        assertTrue((backdrop.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        ViewGroup root = (ViewGroup) ((ViewGroup) backdrop.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("關閉", ((TextView) root.getChildAt(0)).getText().toString());
        root.getChildAt(0).performClick();
        assertTrue(backdrop.isFinishing());
    }
}
