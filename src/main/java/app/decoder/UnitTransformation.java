package app.decoder;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link Transformation} that returns the passed in {@link Resource} directly and
 * does not apply any transformation to the given resource.
 *
 * @param <T> The type of {@link Resource}.
 */

public final class UnitTransformation<T> implements Transformation<T> {
    /**
     * The transformation holds no state, so one instance serves every T.
     */
    private static final Transformation<?> EMPTY_TRANSFORMATION = new UnitTransformation<>();

    // Intentionally private.
    private UnitTransformation() {}

    /**
     * Returns the shared {@link UnitTransformation} instance, typed for the caller.
     *
     * @param <T> The {@link Resource} type for this transformation.
     */
    // Explicit cast is safe because the generics are only used in a return type.
    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> UnitTransformation<T> get() {
        return (UnitTransformation<T>) EMPTY_TRANSFORMATION;
    }

    /**
     * Nothing is added to the key, so cache entries through this transformation match those with
     * no transformation.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @NonNull
    @Override
    public Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight) {
        // The same resource object is returned and no new one is created, so ownership stays with
        // the caller.
        return resource;
    }
}
