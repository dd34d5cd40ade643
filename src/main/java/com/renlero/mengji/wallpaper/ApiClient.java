/*
 * Fetches a whole HTTP response into memory through one fetch method, then hands the bytes to
 * either a JSON parser or a bitmap decoder. get and post differ only in whether a body is passed
 * to fetch. The two bitmap loaders share decode, and the bounded one first reads only the image
 * size to pick a sample size. A non-2xx status, a body that is not a JSON object, and bytes that
 * BitmapFactory cannot read each surface as IllegalStateException, so callers need only one
 * failure type besides I/O errors.
 */
package com.renlero.mengji.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Set as both the connect and the read timeout, so it limits establishing the connection and
     * each blocking read separately, not the whole transfer.
     */
    private static final int TIMEOUT_MS = 15000;

    private ApiClient() {
    }

    static JSONObject get(String url) throws Exception {
        return parse(fetch(url, null));
    }

    static JSONObject post(String url, JSONObject body) throws Exception {
        return parse(fetch(url, body));
    }

    /**
     * Decodes at full resolution, so the bitmap's memory grows with the image's pixel count; the
     * overload below bounds the size instead.
     */
    static Bitmap downloadBitmap(String url) throws Exception {
        return decode(fetch(url, null), new BitmapFactory.Options());
    }

    /**
     * Decodes with a power-of-two inSampleSize, so the longer side is at most max.
     */
    static Bitmap downloadBitmap(String url, int max) throws Exception {
        byte[] data = fetch(url, null);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated, so the same bytes can then be decoded for real.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits; for example 1080 x 1920 with max 560
        // gives 1920 > 560 → 2, 960 > 560 → 4, 480 ≤ 560 stops, decoding at 270 x 480.
        while (Math.max(bounds.outWidth / options.inSampleSize, bounds.outHeight / options.inSampleSize) > max) {
            options.inSampleSize *= 2;
        }
        return decode(data, options);
    }

    private static Bitmap decode(byte[] data, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // decodeByteArray reports unreadable data by returning null rather than throwing, so it is
        // turned into an exception here.
        if (bitmap == null) {
            throw new IllegalStateException("圖片格式無法讀取");
        }
        return bitmap;
    }

    private static JSONObject parse(byte[] data) {
        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Reached when the body is not a JSON object, for example image bytes from an image
            // URL.
            throw new IllegalStateException("伺服器回應的資料無法解讀");
        }
    }

    /**
     * A null body sends a GET, any other a JSON POST.
     */
    private static byte[] fetch(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream, or the body cannot be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // For a GET this call is what sends the request; for a POST the body has already been
            // written above.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("伺服器回應錯誤（HTTP " + code + "）");
            }
            // The whole body is buffered in memory before returning, in 16 KB reads.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    result.write(buffer, 0, read);
                }
                return result.toByteArray();
            }
        } finally {
            // In finally so the connection is released on error statuses and exceptions too.
            connection.disconnect();
        }
    }
}
