package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * SDK 35's android-all lacks, so any WallpaperManager use fails to load without it. Nothing builds
 * one on SDK 35.
 */
public class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<Rect>();
    }
}
