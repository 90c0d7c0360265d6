/*
 * Glide model loader that turns media store image Uris into thumbnail input streams. The factory
 * builds a loader from its context; Glide first asks handles whether the Uri is a media store
 * image, then calls buildLoadData. For thumbnail-sized requests only, buildLoadData returns load
 * data keyed by the Uri, with a fetcher that reads the stored image thumbnail.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ContentUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public ContentUriLoader(Context context) {
        // Keeps the application context rather than the one passed in, so the loader does not hold
        // a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Uri model, int width, int height,
                                               @NonNull Options options) {
        // Only sizes the media store counts as thumbnail size are served; larger requests fall
        // through to the null below.
        if (MediaStoreUtil.isThumbnailSize(width, height)) {
            return new LoadData<InputStream>(new ObjectKey(model),
                    ThumbFetcher.buildImageFetcher(context, model));
        }
        // Null tells Glide this loader supplies no data for the request, so the model must be
        // served some other way.
        return null;
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Only media store image Uris are claimed; video and non-media-store Uris are rejected
        // here.
        return MediaStoreUtil.isMediaStoreImageUri(model);
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each call builds a fresh loader from the context given to the factory.
            return new ContentUriLoader(context);
        }

        @Override
        public void teardown() {}
    }
}
