/*
 * Glide model loader that fetches HTTP input streams for GlideUrl models. buildLoadData first
 * swaps the model for an equal url already in the shared cache. It then pairs that url, which
 * doubles as the data key, with an HttpUrlFetcher whose timeout comes from the request options.
 * The factory owns one cache and passes it to every loader it builds, so all of those loaders
 * reuse the same url instances.
 */
package app.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * A model loader that fetches {@link InputStream}s for {@link GlideUrl}s.
 */
public class HttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Memory-only option read on every request; when a request leaves it unset it yields 2500,
     * which becomes the fetcher's timeout in milliseconds.
     */
    public static final Option<Integer> TIMEOUT = Option.memory(
            "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * May be null, in which case each model is used exactly as given and nothing is cached.
     */
    @Nullable
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public HttpGlideUrlLoader(@Nullable ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                               @NonNull Options options) {
        // Reuse an equal cached url if there is one, otherwise cache this one.
        GlideUrl url = model;
        if (modelCache != null) {
            // Width and height are fixed at 0 for both get and put, so the lookup depends only on
            // the url and not on the requested size.
            url = modelCache.get(model, 0, 0);
            if (url == null) {
                // On a miss the model is stored as its own value, so a later equal url gets this
                // same instance back.
                modelCache.put(model, 0, 0, model);
                url = model;
            }
        }
        // options.get falls back to the option's default, so the timeout is never null when the
        // option is left unset.
        int timeout = options.get(TIMEOUT);
        return new LoadData<>(url, new HttpUrlFetcher(url, timeout));
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // Every GlideUrl is accepted; no scheme or host check happens here.
        return true;

    }

    /**
     * Factory for {@link HttpGlideUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Bounded at 500 entries and shared by every loader this factory builds.
         */
        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<>(500L);

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(cache);
        }

        @Override
        public void teardown() {}
    }
}
