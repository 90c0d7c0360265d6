/*
 * Adapts Android's ImageDecoder to Glide's ResourceDecoder interface on API 28 and later. decode
 * reads the decode format, downsample strategy, hardware permission and preferred colour space
 * from Glide's Options. It then calls the subclass's decodeBitmap with a header listener that
 * captures those values. When the header is read, the listener picks the allocator, memory policy,
 * target size and colour space. It only takes effect if decodeBitmap hands it to ImageDecoder's
 * decode call.
 */
package app.decoder;

import android.annotation.SuppressLint;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.PreferredColorSpace;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;

@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class SourceBitmapDecoder<T> implements ResourceDecoder<ImageDecoder.Source, T> {

    /**
     * Glide's process-wide state that decides whether a hardware bitmap may be used for a given
     * size.
     */
    final HardwareConfigState hardwareConfig = HardwareConfigState.getInstance();

    /**
     * Subclasses do the actual decode and wrap the result; the listener carries all option-derived
     * configuration.
     */
    protected abstract Resource<T> decodeBitmap(
            final ImageDecoder.Source source, final int width, final int height,
            final ImageDecoder.OnHeaderDecodedListener onHeaderDecodedListener) throws IOException;

    @Override
    public final boolean handles(@NonNull ImageDecoder.Source source, @NonNull Options options) {
        // Accepts every source whatever the options, so Glide will always try this decoder for an
        // ImageDecoder.Source.
        return true;
    }

    @Nullable
    @Override
    public final Resource<T> decode(@NonNull ImageDecoder.Source source, final int width, final int height, @NonNull final Options options) throws IOException {
        // Options are read once here; the final locals are captured by the listener, which runs
        // later inside the decode call.
        final DecodeFormat decodeFormat = options.get(Downsampler.DECODE_FORMAT);
        final DownsampleStrategy strategy = options.get(DownsampleStrategy.OPTION);

        // An absent option yields null, treated as false rather than unboxed, which would throw.
        final boolean allowHardwareConfig =
                (options.get(Downsampler.ALLOW_HARDWARE_CONFIG) != null
                        && options.get(Downsampler.ALLOW_HARDWARE_CONFIG));
        final PreferredColorSpace preferredColorSpace = options.get(Downsampler.PREFERRED_COLOR_SPACE);

        return decodeBitmap(source, width, height, new ImageDecoder.OnHeaderDecodedListener() {
            @SuppressLint("Override")
            @Override
            public void onHeaderDecoded(
                    ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                if (hardwareConfig.isHardwareConfigAllowed(
                        width,
                        height,
                        allowHardwareConfig,
                        /* isExifOrientationRequired= */ false)) {
                    // Hardware bitmaps are chosen only when Glide allows them for the requested
                    // width and height; otherwise software memory is used.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
                } else {
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                }
                if (decodeFormat == DecodeFormat.PREFER_RGB_565) {
                    // Only the RGB_565 preference lowers the memory policy; other formats keep the
                    // decoder's default.
                    decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                }
                decoder.setOnPartialImageListener(
                        new ImageDecoder.OnPartialImageListener() {
                            @Override
                            public boolean onPartialImage(@NonNull ImageDecoder.DecodeException e) {
                                // Returning false means a truncated or partly corrupt image fails
                                // with the exception instead of yielding a partially filled
                                // bitmap.
                                return false;
                            }
                        });

                Size size = info.getSize();
                // Integer.MIN_VALUE is Glide's original-size marker, so the source's own dimension
                // becomes the target.
                int targetWidth = width == Integer.MIN_VALUE ? size.getWidth() : width;
                int targetHeight = height == Integer.MIN_VALUE ? size.getHeight() : height;
                float scalingMultiplier =
                        strategy.getScaleFactor(size.getWidth(), size.getHeight(), targetWidth, targetHeight);
                // Example: a 4000x3000 source with a factor of 0.25 decodes at 1000x750; rounding
                // keeps each side within one pixel of the exact scaled size.
                int resizeWidth = Math.round(scalingMultiplier * size.getWidth());
                int resizeHeight = Math.round(scalingMultiplier * size.getHeight());
                if (Log.isLoggable("ImageDecoder", Log.VERBOSE)) {
                    Log.v(
                            "ImageDecoder",
                            "Resizing from ["
                                    + size.getWidth()
                                    + "x"
                                    + size.getHeight()
                                    + "] to ["
                                    + resizeWidth
                                    + "x"
                                    + resizeHeight
                                    + "] scaleFactor: "
                                    + scalingMultiplier);
                }
                decoder.setTargetSize(resizeWidth, resizeHeight);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Display P3 is used only when the caller prefers it and the source reports a
                    // wide-gamut colour space; otherwise output is sRGB.
                    boolean useP3 =
                            preferredColorSpace == PreferredColorSpace.DISPLAY_P3
                                    && info.getColorSpace() != null
                                    && info.getColorSpace().isWideGamut();
                    decoder.setTargetColorSpace(
                            ColorSpace.get(useP3 ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                }
            }
        });
    }
}
