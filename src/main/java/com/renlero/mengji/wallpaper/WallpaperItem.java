/*
 * Turns one JSON wallpaper record into an object with fixed descriptive fields and four mutable
 * counters, then formats it for search and display. fromJson requires an id and a download
 * location, resolves that location against the API base, and fills defaults for other missing
 * fields. applyStats later overwrites the counters from a separate stats object, so the next
 * metadata or card string shows the new numbers. The list fields are read-only, and blank entries
 * are dropped from them.
 */
package com.renlero.mengji.wallpaper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WallpaperItem {
    final String id;
    final String title;
    final String creator;
    final String downloadUrl;
    final int width;
    final int height;
    final String device;
    final String orientation;
    final String contentType;
    final String createdAt;
    final List<String> topics;
    final List<String> labels;
    final List<String> colors;
    /**
     * These counters are zero after fromJson until applyStats supplies values.
     */
    int likes;
    int dislikes;
    int downloads;
    int views;

    private WallpaperItem(
            String id,
            String title,
            String creator,
            String downloadUrl,
            int width,
            int height,
            String device,
            String orientation,
            String contentType,
            String createdAt,
            List<String> topics,
            List<String> labels,
            List<String> colors) {
        this.id = id;
        this.title = title;
        this.creator = creator;
        this.downloadUrl = downloadUrl;
        this.width = width;
        this.height = height;
        this.device = device;
        this.orientation = orientation;
        this.contentType = contentType;
        this.createdAt = createdAt;
        this.topics = topics;
        this.labels = labels;
        this.colors = colors;
    }

    static WallpaperItem fromJson(JSONObject json, String apiBase) throws Exception {
        String id = json.optString("id");
        // download_url takes precedence and file is only the fallback; if both are absent, rawUrl
        // is empty and the check below throws.
        String rawUrl = json.optString("download_url", json.optString("file"));
        if (id.isEmpty() || rawUrl.isEmpty()) {
            throw new IllegalStateException("桌布資料不完整");
        }
        // Relative download paths are resolved against the API base.
        URL resolved = new URL(new URL(apiBase + "/"), rawUrl);
        return new WallpaperItem(
                id,
                json.optString("title", "未命名桌布"),
                json.optString("creator", "未知創作者"),
                resolved.toString(),
                json.optInt("width", 0),
                json.optInt("height", 0),
                json.optString("device", "pc"),
                json.optString("orientation", "landscape"),
                json.optString("content_type", "ai"),
                json.optString("created_at", ""),
                stringList(json.optJSONArray("topics")),
                stringList(json.optJSONArray("labels")),
                stringList(json.optJSONArray("colors")));
    }

    void applyStats(JSONObject json) {
        if (json == null) {
            return;
        }
        // A key missing from the stats object keeps the current count, so a partial update changes
        // only the counters it names.
        likes = json.optInt("likes", likes);
        dislikes = json.optInt("dislikes", dislikes);
        downloads = json.optInt("downloads", downloads);
        views = json.optInt("views", views);
    }

    boolean hasTopic(String topic) {
        return topics.contains(topic);
    }

    boolean hasColor(String color) {
        return colors.contains(color);
    }

    String searchableText() {
        String fields = title + " " + creator + " " + contentType + " "
                + String.join(" ", labels) + " " + String.join(" ", topics)
                + " " + String.join(" ", colors);
        // A fixed locale keeps lower-casing independent of the device locale, so queries should be
        // lower-cased the same way before matching.
        return fields.toLowerCase(Locale.TAIWAN);
    }

    String metadata() {
        // If either dimension is missing or zero, the orientation label is shown instead; width
        // 1920 with height 0 gives the label, not 1920 × 0.
        String size = width > 0 && height > 0 ? width + " × " + height : orientationLabel();
        // Any contentType other than "real", including unknown values, is labelled as AI.
        String type = "real".equals(contentType) ? "真人" : "AI 創作";
        String label = labels.isEmpty() ? "未分類" : String.join(" · ", labels);
        return creator + " · " + type + " · " + size + "\n"
                + label + "\n"
                + "讚 " + likes + " · 倒讚 " + dislikes
                + " · 下載 " + downloads + " · 瀏覽 " + views;
    }

    String cardMetadata() {
        String type = "real".equals(contentType) ? "真人" : "AI";
        return creator + " · " + type + " · " + orientationLabel()
                + "\n讚 " + likes + " · 下載 " + downloads;
    }

    private String orientationLabel() {
        // Any orientation other than "portrait", including unknown values, gets the landscape
        // label.
        return "portrait".equals(orientation) ? "手機直式" : "電腦橫式";
    }

    private static List<String> stringList(JSONArray values) {
        if (values == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            // Null and empty elements are skipped; other elements keep their string form.
            String value = values.optString(index, "");
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
