/*
 * Checks ApiClient's failure messages against the API stub started before each test: error
 * statuses must name their code, for a GET to an unknown path (404) and a POST the stub rejects
 * (400), and a response body that is not JSON must be refused with the unreadable-data message.
 */
package com.renlero.mengji.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wallpaperapi.WallpaperApiStub;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Before
    public void startApi() {
        WallpaperApiStub.start();
    }

    @Test
    public void errorStatusesTellTheCode() {
        assertEquals("伺服器回應錯誤（HTTP 404）", assertThrows(IllegalStateException.class,
                () -> ApiClient.get("https://wallpaper-api.example/api/nothing")).getMessage());
        assertEquals("伺服器回應錯誤（HTTP 400）", assertThrows(IllegalStateException.class,
                () -> ApiClient.post("https://wallpaper-api.example/api/stats",
                        new JSONObject().put("client_id", "c").put("id", "w01").put("action", "share"))).getMessage());
    }

    @Test
    public void unreadableBodyIsRefused() {
        // An image URL returns bytes that parse rejects.
        assertEquals("伺服器回應的資料無法解讀", assertThrows(IllegalStateException.class,
                () -> ApiClient.get("https://wallpaper-gallery.example/images/w01.jpg")).getMessage());
    }
}
