/*
 * Drives WallpaperEngine against Robolectric's WallpaperManager shadow, whose getBitmap shows what
 * each flag now holds, while the image itself comes from the local stub server. The tests cover
 * which image URLs are refused, the sizes that home crop and fit produce, the forced portrait crop
 * on the lock screen, and the three states loadCurrentPreview reports.
 */
package com.renlero.mengji.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wallpaperapi.WallpaperApiStub;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WallpaperManager manager = WallpaperManager.getInstance(context);

    @Before
    public void startApi() {
        // start returns at once once its running property is set, so calling it before every test
        // costs little.
        WallpaperApiStub.start();
    }

    private static WallpaperItem item(String url, String orientation) throws Exception {
        return WallpaperItem.fromJson(new JSONObject().put("id", "w02").put("title", "帥龍・雷霆之翼")
                .put("download_url", url).put("orientation", orientation), "https://wallpaper-api.example");
    }

    private static WallpaperItem landscape() throws Exception {
        return item("https://wallpaper-gallery.example/images/w02.jpg", "landscape");
    }

    @Test
    public void imagesComeOnlyFromTheGalleryOverHttps() {
        // One URL has the right host but plain HTTP, the other HTTPS but the API host, so both
        // scheme and host must match.
        for (String url : new String[] {"http://wallpaper-gallery.example/images/w02.jpg",
                "https://wallpaper-api.example/images/w02.jpg"}) {
            assertEquals("拒絕非本站 HTTPS 圖片", assertThrows(IllegalStateException.class,
                    () -> WallpaperEngine.applySpecific(context, item(url, "landscape"),
                            WallpaperEngine.TARGET_BOTH, false)).getMessage());
        }
        // A refused item must leave the system wallpaper untouched.
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void homeCropFillsScreenAndFitKeepsWholeImage() throws Exception {
        // The 720 x 1280 floor stands above Robolectric's small screen.
        String message = WallpaperEngine.applySpecific(context, landscape(), WallpaperEngine.TARGET_HOME, true).message;
        assertEquals("已將「帥龍・雷霆之翼」套用至主畫面。", message);
        Bitmap home = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // With crop on, the output is exactly the 720 x 1280 floor.
        assertEquals(720, home.getWidth());
        assertEquals(1280, home.getHeight());
        // TARGET_HOME must not touch the lock flag.
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));

        // Same item, fit instead of crop, written over the earlier home bitmap.
        WallpaperEngine.applySpecific(context, landscape(), WallpaperEngine.TARGET_HOME, false);
        // 1600 x 900 scaled to 1280 high.
        assertEquals(2276, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void lockIsAlwaysCroppedToPortrait() throws Exception {
        String message = WallpaperEngine.applySpecific(context, landscape(), WallpaperEngine.TARGET_LOCK, false).message;
        assertEquals("已將「帥龍・雷霆之翼」套用至鎖定畫面（固定裁切為手機直式）。", message);
        // The crop flag passed is false, yet the lock bitmap is still 720 wide.
        assertEquals(720, shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK).getWidth());
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void currentPreviewIsNeverSetThenSetHereThenChangedElsewhere() throws Exception {
        WallpaperEngine.CurrentPreview never = WallpaperEngine.loadCurrentPreview(context, WallpaperEngine.TARGET_HOME);
        assertFalse(never.current);
        assertEquals("Android 13+ 禁止一般 App 擷取原圖；請開啟實際預覽觀看系統主畫面", never.status);

        // Applying to both targets lets either preview report as confirmed.
        WallpaperEngine.applySpecific(context, landscape(), WallpaperEngine.TARGET_BOTH, true);
        WallpaperEngine.CurrentPreview here = WallpaperEngine.loadCurrentPreview(context, WallpaperEngine.TARGET_LOCK);
        assertTrue(here.current);
        assertTrue(here.status.startsWith("帥龍・雷霆之翼 · 已確認\n最後確認 "));
        assertEquals(720, here.bitmap.getWidth());

        // A bitmap set straight on the manager stands for a change made outside the app.
        manager.setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_LOCK);
        WallpaperEngine.CurrentPreview elsewhere = WallpaperEngine.loadCurrentPreview(context, WallpaperEngine.TARGET_LOCK);
        assertFalse(elsewhere.current);
        assertEquals("已在系統或其他 App 中更換", elsewhere.status);
        // Home keeps its confirmed state, so each target is checked on its own.
        assertTrue(WallpaperEngine.loadCurrentPreview(context, WallpaperEngine.TARGET_HOME).current);
    }
}
