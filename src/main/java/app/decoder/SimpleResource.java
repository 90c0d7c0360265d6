package app.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link Resource} that wraps a single object, reports a size of 1 and does nothing
 * when recycled.
 */
public class SimpleResource<T> implements Resource<T> {
    protected final T data;

    public SimpleResource(@NonNull T data) {
        // A null wrapped object is rejected here, so get() and getResourceClass() never see null.
        this.data = Preconditions.checkNotNull(data);
    }

    @NonNull
    @Override
    public Class<T> getResourceClass() {
        // This is the runtime class of the wrapped object, which may be a subclass of T; the cast
        // is unchecked.
        return (Class<T>) data.getClass();
    }

    @NonNull
    @Override
    public final T get() {
        return data;
    }

    @Override
    public final int getSize() {
        // The size is 1 no matter how large the wrapped object is.
        return 1;
    }

    @Override
    public void recycle() {}
}
