/*
 * Glide model loader that accepts http and https Uris and passes each one on to a GlideUrl loader.
 * handles filters by scheme, and buildLoadData converts the Uri to a GlideUrl from its string form
 * and returns whatever the delegate builds. The factory looks the delegate up through the
 * multi-model factory at build time, so the actual fetching depends on what is registered for
 * GlideUrl.
 */
package app.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Loads {@link InputStream}s for http and https {@link Uri}s by delegating to a {@link GlideUrl} loader.
 */
public class UriLoader implements ModelLoader<Uri, InputStream> {
    /**
     * Matched exactly as lower-case strings; a Uri whose scheme is written HTTP, or that has no
     * scheme, is not handled.
     */
    private static final Set<String> SCHEMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(new String[]{"http", "https"})));

    private final ModelLoader<GlideUrl, InputStream> delegate;

    public UriLoader(ModelLoader<GlideUrl, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
                                               @NonNull Options options) {
        // Width, height and options pass through unchanged, so the delegate's caching and timeout
        // handling apply as they would to a direct GlideUrl request.
        return delegate.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        // A null scheme is simply not found in the set, so handles returns false for it.
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Factory for loading {@link InputStream}s from uris.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate is whichever GlideUrl to InputStream loader the registry builds, not a
            // fixed class.
            return new UriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {}
    }
}
