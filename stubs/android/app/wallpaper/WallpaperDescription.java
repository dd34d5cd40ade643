// Stand-in for the Android 16 class android.app.wallpaper.WallpaperDescription. Robolectric
// 4.18.1's ShadowWallpaperManager names it in method signatures, and android-all for SDK 35 lacks
// it, so WallpaperManager could not load under Robolectric without it. Nothing calls it on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
