/*
 * Stand-in for an API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * fields and methods but that the SDK 35 android-all jar lacks; without it WallpaperManager cannot
 * be loaded in the tests. Only its name is needed.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
