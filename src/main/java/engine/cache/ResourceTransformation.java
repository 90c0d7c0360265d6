package engine.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Also a Key, so each transformation contributes to cache identity.
 */
public interface ResourceTransformation<T> extends Key {

   /**
    * Transforms the given resource to the requested size and returns the result.
    */
   @NonNull
   Resource<T> transform(
           @NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight);

}
