package engine.cache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

/**
 * An encoder for a wrapped resource.
 *
 * @param <T> The type of the contained resource.
 */
public interface EncoderProvider<T> extends ResourceEncoder<Resource<T>> {

   /**
    * Returns the appropriate {@link Encoder} for the given options.
    */
   @NonNull
   Encoder getEncoder(@NonNull Options options);

}
