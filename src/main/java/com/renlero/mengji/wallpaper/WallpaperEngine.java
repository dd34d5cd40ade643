/*
 * Downloads a catalogue image, fits it to the screen and sets it as the home wallpaper, the lock
 * wallpaper or both. After each set it keeps a per-slot JPEG copy and the system wallpaper id, so
 * a later status query can tell whether that wallpaper is still in place. applySpecific is the
 * write path: validateImageUrl gates the URL, cropForDisplay or heightFitForHome prepare the
 * bitmap, saveCurrentPreview records the slot snapshot, and syncCurrent stores the choice locally
 * and posts it to the server. loadCurrentPreview is the read path: it tries a live wallpaper
 * thumbnail, then a direct read of the static wallpaper, then the saved snapshot.
 * downloadToGallery saves the same image to the shared Pictures collection, and all state is
 * shared through one SharedPreferences file plus files in the app's files directory.
 */
package com.renlero.mengji.wallpaper;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class WallpaperEngine {
    /**
     * Root used only by syncCurrent; validateImageUrl compares image hosts against its own
     * literal, so editing this constant alone does not change which images are accepted.
     */
    static final String DEFAULT_BASE = "https://wallpaper-gallery.example";
    /**
     * One preferences file read by loadCurrentPreview and written by saveCurrentPreview and
     * syncCurrent; the per-slot keys follow the pattern "current_home_*" or "current_lock_*".
     */
    static final String PREFS = "dragon_maiden_prefs";
    static final String PREF_CROP_LANDSCAPE = "crop_landscape";
    /**
     * applySpecific compares targets only by inequality with TARGET_LOCK and TARGET_HOME, so any
     * other value, TARGET_BOTH included, sets both slots.
     */
    static final int TARGET_BOTH = 0;
    static final int TARGET_HOME = 1;
    static final int TARGET_LOCK = 2;

    private WallpaperEngine() {
    }

    /**
     * Downloads once and feeds the same source to both slots. Any exception from the download or
     * from setBitmap propagates, the source is still recycled, and syncCurrent is skipped, so a
     * partial failure is never recorded as the current wallpaper. Letterboxing only ever applies
     * to the home slot; the lock slot is always cropped to portrait.
     */
    static Result applySpecific(Context context, WallpaperItem item, int target, boolean landscapeCrop) throws Exception {
        validateImageUrl(item.downloadUrl);
        Bitmap source = ApiClient.downloadBitmap(item.downloadUrl);
        // True only when the item is tagged "landscape" and the caller did not ask for cropping.
        boolean landscapeLetterbox = "landscape".equals(item.orientation) && !landscapeCrop;
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try {
            if (target != TARGET_LOCK) {
                Bitmap prepared = landscapeLetterbox
                        ? heightFitForHome(context, source)
                        : cropForDisplay(context, source);
                try {
                    // A null crop hint lets the system use the whole prepared bitmap; the true
                    // flag allows the wallpaper to be backed up.
                    manager.setBitmap(prepared, null, true, WallpaperManager.FLAG_SYSTEM);
                    saveCurrentPreview(context, manager, prepared, item, WallpaperManager.FLAG_SYSTEM);
                } finally {
                    // The identity check keeps the shared source alive, since the lock branch
                    // below still needs it.
                    if (prepared != source) prepared.recycle();
                }
            }
            if (target != TARGET_HOME) {
                Bitmap prepared = cropForDisplay(context, source);
                try {
                    manager.setBitmap(prepared, null, true, WallpaperManager.FLAG_LOCK);
                    saveCurrentPreview(context, manager, prepared, item, WallpaperManager.FLAG_LOCK);
                } finally {
                    if (prepared != source) prepared.recycle();
                }
            }
        } finally {
            source.recycle();
        }
        syncCurrent(context, item);
        String targetText = target == TARGET_HOME ? "主畫面" : target == TARGET_LOCK ? "鎖定畫面" : "主畫面與鎖定畫面";
        // Suffix choice: lock alone always gets the portrait-crop note; both targets pick a note
        // by letterboxing; home alone gets a note only when letterboxed, otherwise an empty
        // string.
        String mode = target == TARGET_LOCK
                ? "（固定裁切為手機直式）"
                : target == TARGET_BOTH
                ? landscapeLetterbox ? "（主畫面高度滿版保留橫圖；鎖定畫面固定直式裁切）" : "（主畫面與鎖定畫面皆直式裁切）"
                : landscapeLetterbox ? "（依手機高度滿版，保留完整橫圖）" : "";
        return new Result("已將「" + item.title + "」套用至" + targetText + mode + "。");
    }

    /**
     * Returns a CurrentPreview in which current says whether the status reflects the real
     * wallpaper and live marks a detected live wallpaper. Sources are tried in order: live
     * thumbnail, direct static read, saved snapshot. TARGET_BOTH is treated as home.
     */
    static CurrentPreview loadCurrentPreview(Context context, int target) {
        int which = target == TARGET_LOCK ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM;
        String slot = target == TARGET_LOCK ? "lock" : "home";
        WallpaperManager manager = WallpaperManager.getInstance(context);
        WallpaperInfo liveWallpaper = getLiveWallpaperInfo(manager, target);
        if (liveWallpaper != null) {
            try {
                PackageManager pm = context.getPackageManager();
                Drawable drawable = liveWallpaper.loadThumbnail(pm);
                if (drawable == null) drawable = liveWallpaper.loadIcon(pm);
                // BitmapDrawable thumbnails are copied at full size; other drawables are rendered
                // with their longer side capped at 720.
                Bitmap thumbnail = drawableToBitmap(drawable, 720);
                CharSequence serviceLabel = liveWallpaper.loadLabel(pm);
                String label = (serviceLabel == null || serviceLabel.toString().trim().isEmpty())
                        ? "系統動態桌布"
                        : "系統動態桌布 · " + serviceLabel.toString().trim();
                String hint = target == TARGET_HOME
                        ? "已讀取動態桌布縮圖；點上方按鈕觀看目前實際動態效果"
                        : "已讀取動態桌布提供的預覽縮圖";
                return new CurrentPreview(thumbnail, label + "\n" + hint, true, true);
            } catch (Exception ignored) {
                // A live wallpaper was found but its thumbnail could not be built, so the result
                // still reports current and live, with a null bitmap.
                return new CurrentPreview(null, "已偵測到系統動態桌布，但提供者沒有可讀取的縮圖", true, true);
            }
        }
        // Android 12L 及以下，已授權儲存權限時直接讀取系統目前靜態桌布。
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Bitmap system = readStaticSystemWallpaper(manager, which);
            if (system != null) {
                // A negative lock id means no separate lock wallpaper exists;
                // readStaticSystemWallpaper has then fallen back to the home file, which the note
                // reflects.
                String note = target == TARGET_LOCK && manager.getWallpaperId(WallpaperManager.FLAG_LOCK) < 0
                        ? "鎖定畫面沿用主畫面 · 已直接讀取系統桌布"
                        : "已直接讀取系統目前靜態桌布";
                return new CurrentPreview(system, note, true, false);
            }
        }
        File file = new File(context.getFilesDir(), "current_" + slot + ".jpg");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String title = prefs.getString("current_" + slot + "_title", "");
        long saved = prefs.getLong("current_" + slot + "_updated", 0L);
        int savedSystemId = prefs.getInt("current_" + slot + "_system_id", -1);
        // saveCurrentPreview writes the id only after a successful compress, so the -1 default
        // marks a slot this app never set successfully.
        if (!file.isFile() || savedSystemId < 0) {
            String reason;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reason = target == TARGET_HOME
                        ? "Android 13+ 禁止一般 App 擷取原圖；請開啟實際預覽觀看系統主畫面"
                        : "Android 13+ 禁止一般 App 擷取鎖定畫面原圖";
            } else {
                reason = "允許相片與媒體權限後，可直接讀取系統目前靜態桌布";
            }
            return new CurrentPreview(null, reason, false, false);
        }
        try {
            int systemId = manager.getWallpaperId(which);
            // The id changes whenever the slot's wallpaper is replaced after the snapshot was
            // saved, which makes the stored JPEG stale.
            if (systemId != savedSystemId) {
                return new CurrentPreview(null, "已在系統或其他 App 中更換", false, false);
            }
        } catch (Exception e) {
            return new CurrentPreview(null, "系統未提供目前狀態", false, false);
        }
        // With 720 the decoder halves the image until both sides are at most 1440.
        Bitmap bitmap = decodePreview(file, 720);
        if (bitmap == null) return new CurrentPreview(null, "預覽檔案無法讀取", false, false);
        String text = title.isEmpty() ? "已與系統設定確認" : title + " · 已確認";
        // Zero is the default when no timestamp was ever stored, so the time line is omitted.
        if (saved > 0) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.TAIWAN);
            text += "\n最後確認 " + format.format(new Date(saved));
        }
        return new CurrentPreview(bitmap, text, true, false);
    }

    /**
     * On API 34 and up each slot is queried separately. Older versions only expose the home live
     * wallpaper, so lock returns null and falls through to the static checks. Any exception counts
     * as no live wallpaper.
     */
    private static WallpaperInfo getLiveWallpaperInfo(WallpaperManager manager, int target) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return manager.getWallpaperInfo(target == TARGET_LOCK
                        ? WallpaperManager.FLAG_LOCK
                        : WallpaperManager.FLAG_SYSTEM);
            }
            return target == TARGET_HOME ? manager.getWallpaperInfo() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Two-pass decode: bounds first, then a power-of-two sample size until the longer side is at
     * most 1440. Example: 3000x2000 tries 1 (3000), then 2 (1500), then 4 (750x500). Any failure
     * returns null, and the descriptor is closed in every case.
     */
    private static Bitmap readStaticSystemWallpaper(WallpaperManager manager, int which) {
        ParcelFileDescriptor fd = null;
        try {
            fd = manager.getWallpaperFile(which);
            // A lock slot without its own file falls back to the home wallpaper file.
            if (fd == null && which == WallpaperManager.FLAG_LOCK) {
                fd = manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            }
            if (fd == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth / options.inSampleSize, bounds.outHeight / options.inSampleSize) > 1440) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (fd != null) try { fd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Only downscales (scale is capped at 1). Example: 1440x2560 with 720 gives scale 0.28125,
     * which renders 405x720. A drawable with no intrinsic size is clamped to 1x1 before scaling.
     */
    private static Bitmap drawableToBitmap(Drawable drawable, int maxDimension) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            Bitmap existing = ((BitmapDrawable) drawable).getBitmap();
            if (existing != null) return existing.copy(Bitmap.Config.ARGB_8888, false);
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        float scale = Math.min(1.0f, (float) maxDimension / Math.max(width, height));
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    static String downloadToGallery(Context context, WallpaperItem item) throws Exception {
        validateImageUrl(item.downloadUrl);
        Bitmap bitmap = ApiClient.downloadBitmap(item.downloadUrl);
        try {
            // Every character other than a letter, digit, underscore or hyphen becomes a hyphen,
            // so "A B.c" becomes "A-B-c"; the item id is appended to keep same-titled items apart.
            String safeTitle = item.title.replaceAll("[^\\p{L}\\p{N}_-]", "-");
            String fileName = safeTitle + "-" + item.id + ".jpg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/帥龍萌姬桌布館");
                // The pending flag hides the entry until the JPEG is fully written. It is cleared
                // afterwards, and on any failure the row is deleted and the exception rethrown.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("無法建立圖片檔案");
                try {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                            throw new IllegalStateException("圖片下載失敗");
                        }
                    }
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                } catch (Exception e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // On this path the returned text is a display path for the user, not a filesystem
                // path.
                return "圖片/帥龍萌姬桌布館/" + fileName;
            } else {
                // Before Q the file is written directly into public Pictures, and scanFile makes
                // it visible to media apps; the absolute path is returned.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "帥龍萌姬桌布館");
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("無法建立下載目錄");
                File file = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                        throw new IllegalStateException("圖片下載失敗");
                    }
                }
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                return file.getAbsolutePath();
            }
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The local record uses its own keys, separate from the per-slot snapshot keys, and apply()
     * saves asynchronously. The server post sends the stored client_id, or an empty string if none
     * exists.
     */
    private static void syncCurrent(Context context, WallpaperItem item) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("current_wallpaper_id", item.id)
                .putString("last_title", item.title)
                .putLong("last_changed", System.currentTimeMillis())
                .apply();
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", prefs.getString("client_id", ""));
            body.put("action", "current_set");
            body.put("id", item.id);
            ApiClient.post(DEFAULT_BASE + "/api/preferences", body);
        } catch (Exception ignored) {
            // Preference sync must never fail the user's wallpaper action.
        }
    }

    /**
     * Center-crops the source to the target aspect ratio, then scales to exactly the target size,
     * which is at least 720x1280. Example: a 1080x2400 screen gives ratio 0.45. A 4000x3000 source
     * (1.333) keeps width round(3000*0.45)=1350 at x=1325, and the 1350x3000 region is scaled to
     * 1080x2400.
     */
    private static Bitmap cropForDisplay(Context context, Bitmap source) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int targetW = Math.max(720, metrics.widthPixels);
        int targetH = Math.max(1280, metrics.heightPixels);
        float targetRatio = targetW / (float) targetH;
        float sourceRatio = source.getWidth() / (float) source.getHeight();
        int x = 0, y = 0, w = source.getWidth(), h = source.getHeight();
        if (sourceRatio > targetRatio) {
            w = Math.round(source.getHeight() * targetRatio);
            x = Math.max(0, (source.getWidth() - w) / 2);
        } else if (sourceRatio < targetRatio) {
            h = Math.round(source.getWidth() / targetRatio);
            y = Math.max(0, (source.getHeight() - h) / 2);
        }
        // min() keeps a rounded width or height from reaching past the source edge.
        Bitmap cropped = Bitmap.createBitmap(source, x, y, Math.min(w, source.getWidth() - x), Math.min(h, source.getHeight() - y));
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, targetW, targetH, true);
        // createBitmap can return the source itself for a full-size region, so only a distinct
        // intermediate is recycled.
        if (cropped != source && cropped != scaled) cropped.recycle();
        return scaled;
    }

    // 主畫面依手機高度滿版縮放：保留橫圖完整內容，寬度不足時左右以深色補邊。
    private static Bitmap heightFitForHome(Context context, Bitmap source) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int targetW = Math.max(720, metrics.widthPixels);
        int targetH = Math.max(1280, metrics.heightPixels);
        // Height always fills the target; width follows, and wide images give a bitmap wider than
        // the screen. Example with 1080x2400: 1920x1080 scales by 2.222 to about 4267 wide. A
        // 500x2000 source becomes 600 wide inside a 1080 output, with a 240 px band on each side.
        float scale = targetH / (float) source.getHeight();
        float drawW = source.getWidth() * scale;
        int outW = Math.max(targetW, Math.round(drawW));
        float left = (outW - drawW) / 2f;
        Bitmap output = Bitmap.createBitmap(outW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.rgb(7, 9, 13)); // 寬度不足時的補邊顏色。
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null, new RectF(left, 0, left + drawW, targetH), paint);
        return output;
    }

    /**
     * Overwrites the slot's JPEG. The id, title and time are written only when compress succeeds,
     * and the id is read after setBitmap so it matches the wallpaper just applied.
     */
    private static void saveCurrentPreview(Context context, WallpaperManager manager, Bitmap prepared, WallpaperItem item, int which) {
        String slot = which == WallpaperManager.FLAG_LOCK ? "lock" : "home";
        File file = new File(context.getFilesDir(), "current_" + slot + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (prepared.compress(Bitmap.CompressFormat.JPEG, 92, out)) {
                int systemId = manager.getWallpaperId(which);
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt("current_" + slot + "_system_id", systemId)
                        .putString("current_" + slot + "_title", item.title)
                        .putLong("current_" + slot + "_updated", System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception ignored) {
            // 系統桌布已經成功設定；預覽複製失敗只會讓下次改顯示非即時狀態。
        }
    }

    /**
     * Subsamples by powers of two until both sides are at most twice targetWidth. Example: a
     * 2400-pixel height with 720 becomes 1200 at sample size 2. Returns null when the file is
     * missing or unreadable.
     */
    private static Bitmap decodePreview(File file, int targetWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while ((bounds.outWidth / options.inSampleSize) > targetWidth * 2
                || (bounds.outHeight / options.inSampleSize) > targetWidth * 2) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * A malformed string throws from the URL constructor; otherwise only https with this exact
     * host, compared case-insensitively, passes. Port and path are not checked.
     */
    private static void validateImageUrl(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !"wallpaper-gallery.example".equalsIgnoreCase(url.getHost())) {
            throw new IllegalStateException("拒絕非本站 HTTPS 圖片");
        }
    }

    static final class Result {
        final String message;

        Result(String message) {
            this.message = message;
        }
    }

    /**
     * bitmap may be null even when current is true, as in the live-thumbnail failure case; live is
     * true only on the live wallpaper branch.
     */
    static final class CurrentPreview {
        final Bitmap bitmap;
        final String status;
        final boolean current;
        final boolean live;

        CurrentPreview(Bitmap bitmap, String status, boolean current, boolean live) {
            this.bitmap = bitmap;
            this.status = status;
            this.current = current;
            this.live = live;
        }
    }
}
