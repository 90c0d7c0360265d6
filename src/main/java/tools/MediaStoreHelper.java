package tools;

import android.content.Context;
import android.net.Uri;

/**
 * MediaStore work for the result screen.
 */
public final class MediaStoreHelper {
    private MediaStoreHelper() {
    }

    /**
     * Deletes the image behind a content Uri; true when a row went. From Android 10 on, an image
     * that another app owns throws RecoverableSecurityException, which the caller handles.
     */
    public static boolean deleteImage(Context context, Uri uri) {
        // delete returns the number of rows removed, so a Uri that matches nothing gives false.
        return context.getContentResolver().delete(uri, null, null) > 0;
    }
}
