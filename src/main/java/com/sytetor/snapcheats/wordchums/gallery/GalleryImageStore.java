/*
 * Keeps a process-wide static list of device images, newest added first, rebuilt from the
 * MediaStore by garbageCollect and filtered by keys added through exclude. A key includes the
 * modification date, so an excluded image shows up again once its file changes. getFirstImage
 * refreshes before reading, while getImages returns the list as last built, with no query.
 */
package com.sytetor.snapcheats.wordchums.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class GalleryImageStore {
    private static List<GalleryImage> images = new ArrayList<>();
    private static List<String> excludedKeys = new ArrayList<>();

    /**
     * Callers pass the image's uri; the key of that image as it stands now is what is excluded.
     */
    public static void exclude(String uri) {
        for (GalleryImage image : images) {
            if (image.getUri().toString().equals(uri)) {
                uri = image.getKey();
            }
        }
        excludedKeys.add(uri);
    }

    public static List<GalleryImage> getImages() {
        return images;
    }

    public static GalleryImage getFirstImage(@NonNull Context context) {
        garbageCollect(context);
        if (images.size() == 0) {
            return null;
        }
        return images.get(0);
    }

    public static void garbageCollect(@NonNull Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "date_added", "date_modified"}, null, null, "date_added DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The list is replaced only when the query returns at least one row; an empty
                // result or a null cursor leaves the previous list in place.
                images = new ArrayList<>();
                do {
                    // Column 0 is _id, appended to the content URI, and column 2 is date_modified,
                    // so date_added is used only for the sort.
                    GalleryImage galleryImage = new GalleryImage(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)), cursor.getString(2));
                    if (!excludedKeys.contains(galleryImage.getKey())) {
                        images.add(galleryImage);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
