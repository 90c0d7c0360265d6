package j0;

import android.net.Uri;

/**
 * Told by ScreenshotObserver about each new screenshot, once, as a MediaStore content Uri.
 */
public interface ScreenshotListener {
    /**
     * Called on the main thread, since the observer's Handler runs on the main looper.
     */
    void onScreenshotObserved(Uri uri);
}
