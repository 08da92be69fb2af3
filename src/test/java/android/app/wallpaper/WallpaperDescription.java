// Host-side shim, not part of the app: Robolectric 4.18.1's wallpaper shadow names this class,
// which the android-all 35 jar lacks, so WallpaperManager.getInstance would throw
// NoClassDefFoundError in tests. Its presence alone lets the test host set a wallpaper.
package android.app.wallpaper;

/**
 * Empty and package-private: only the class has to exist, and none of its members is ever used.
 */
final class WallpaperDescription {
}
