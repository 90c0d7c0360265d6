package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import engine.cache.Options;

import java.io.InputStream;

import key.SourceKey;
import mediastore.ThumbnailFetchers;
import mediastore.UriUtils;
import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;

import media.MediaStoreOptions;

/**
 * A {@link ModelLoader} to load {@link InputStream}s for media store {@link Uri}s
 * when the default frame is requested.
 */
public class MediaStoreUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    @Override
    public boolean handles(@NonNull Uri uri) {
        // Only media store video uris are handled here. Image uris go to ContentUriLoader.
        return UriUtils.isMediaStoreVideoUri(uri);
    }

    @Override
    @Nullable
    public LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
                                               @NonNull Options options) {
        // The request must be thumbnail-sized and must ask for the default frame. If either check
        // fails, null is returned and no load data is offered.
        if (UriUtils.isThumbnailSize(width, height) && isOriginalRequested(options)) {
            return new LoadData<InputStream>(new SourceKey(uri),
                    ThumbnailFetchers.videoFetcher(context, uri));
        }

        return null;
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreUriLoader(context);
        }
    }

    /**
     * Returns true only when FRAME_TIME is set to exactly -1. An unset option reads as null and
     * counts as not requested.
     */
    private boolean isOriginalRequested(Options options) {
        Long frameTimeUs = options.get(MediaStoreOptions.FRAME_TIME);
        return frameTimeUs != null && frameTimeUs == -1L;
    }

    public MediaStoreUriLoader(Context context) {
        // The application context is kept so the loader does not outlive an activity it was built
        // with.
        this.context = context.getApplicationContext();
    }
}
