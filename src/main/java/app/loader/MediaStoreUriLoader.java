/*
 * Glide model loader that serves media store video Uris as thumbnail input streams. handles
 * accepts only video Uris. buildLoadData returns data only when the request is thumbnail-sized and
 * the target frame option asks for the default frame. In that case it keys the data by the Uri and
 * reads through the video thumbnail fetcher; any other request gets null.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

/**
 * A {@link ModelLoader} to load {@link InputStream}s for media store {@link Uri}s
 * when the default frame is requested.
 */
public class MediaStoreUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    @Override
    public boolean handles(@NonNull Uri uri) {
        // Image Uris are not claimed here, only media store video Uris.
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    @Override
    @Nullable
    public LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
                                               @NonNull Options options) {
        // Both checks must pass. Example: a thumbnail-sized request with TARGET_FRAME set to
        // 1000000 fails the frame check and gets null, as does a default-frame request larger than
        // thumbnail size.
        if (MediaStoreUtil.isThumbnailSize(width, height) && isOriginalRequested(options)) {
            return new LoadData<InputStream>(new ObjectKey(uri),
                    ThumbFetcher.buildVideoFetcher(context, uri));
        }

        // Null tells Glide this loader offers no data for the request.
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
            // Each call builds a new loader from the factory's context; the multi-model factory is
            // not consulted.
            return new MediaStoreUriLoader(context);
        }

        @Override
        public void teardown() {}
    }

    /**
     * Returns true only when TARGET_FRAME is exactly -1, the default frame. An unset option reads
     * as that default, so it counts as requested.
     */
    private boolean isOriginalRequested(Options options) {
        Long frameTimeUs = options.get(VideoDecoder.TARGET_FRAME);
        // A null read counts as not requesting the default frame.
        return frameTimeUs != null && frameTimeUs == -1L;
    }

    public MediaStoreUriLoader(Context context) {
        // Stores the application context instead of the context passed in.
        this.context = context.getApplicationContext();
    }
}
