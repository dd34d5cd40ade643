/*
 * Checks that WallpaperItem.fromJson demands an id plus an image source and resolves a relative
 * file against the API base. It also checks the texts that metadata and cardMetadata build from
 * catalog fields and from counts merged in by applyStats.
 */
package com.renlero.mengji.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public class WallpaperItemTest {
    private static final String API = "https://wallpaper-api.example";

    @Test
    public void fromJsonNeedsIdAndUrlAndResolvesPaths() throws Exception {
        // A missing id fails with this message even when a URL is present.
        assertEquals("桌布資料不完整", assertThrows(IllegalStateException.class,
                () -> WallpaperItem.fromJson(new JSONObject("{\"download_url\":\"/a.jpg\"}"), API)).getMessage());
        assertThrows(IllegalStateException.class,
                () -> WallpaperItem.fromJson(new JSONObject("{\"id\":\"w1\"}"), API));
        // A relative file with no download_url is joined to the base with a slash, "files/a.jpg"
        // giving API + "/files/a.jpg".
        assertEquals(API + "/files/a.jpg",
                WallpaperItem.fromJson(new JSONObject("{\"id\":\"w1\",\"file\":\"files/a.jpg\"}"), API).downloadUrl);
        // When both keys are present, download_url wins over file.
        assertEquals("https://wallpaper-gallery.example/b.jpg", WallpaperItem.fromJson(new JSONObject(
                "{\"id\":\"w1\",\"download_url\":\"https://wallpaper-gallery.example/b.jpg\",\"file\":\"a.jpg\"}"),
                API).downloadUrl);
    }

    @Test
    public void metadataTextsFollowFieldsAndStats() throws Exception {
        WallpaperItem item = WallpaperItem.fromJson(new JSONObject("{\"id\":\"w1\",\"file\":\"a.jpg\","
                + "\"creator\":\"Ann\",\"content_type\":\"real\",\"width\":900,\"height\":1600,"
                + "\"orientation\":\"portrait\",\"labels\":[\"山\",\"\",\"海\"]}"), API);
        item.applyStats(new JSONObject("{\"likes\":3,\"downloads\":2}"));
        // A null stats object leaves the counts from the call before it in place; missing keys
        // such as dislikes and views read as 0.
        item.applyStats(null);
        // The empty label is dropped, so only "山 · 海" remain.
        assertEquals("Ann · 真人 · 900 × 1600\n山 · 海\n讚 3 · 倒讚 0 · 下載 2 · 瀏覽 0", item.metadata());
        // The card line shows the orientation label instead of the size, and only likes and
        // downloads.
        assertEquals("Ann · 真人 · 手機直式\n讚 3 · 下載 2", item.cardMetadata());

        WallpaperItem bare = WallpaperItem.fromJson(new JSONObject("{\"id\":\"w2\",\"file\":\"b.jpg\"}"), API);
        // With no optional fields, every part falls back to a default label and every count to 0.
        assertEquals("未知創作者 · AI 創作 · 電腦橫式\n未分類\n讚 0 · 倒讚 0 · 下載 0 · 瀏覽 0", bare.metadata());
    }
}
