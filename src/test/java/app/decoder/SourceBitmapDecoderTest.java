/*
 * Decodes a generated PNG through a SourceBitmapDecoder subclass and checks that the downsample
 * option sets the output size, while SIZE_ORIGINAL leaves it alone. The bytes are handed out by a
 * DataRewinderRegistry, so each decode reads the buffer from its start.
 */
package app.decoder;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.data.DataRewinderRegistry;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import buffer.ByteBufferRewinder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourceBitmapDecoderTest {
    /**
     * The override ignores width and height and passes the listener straight to ImageDecoder, so
     * any resizing must come from the header listener the base class supplies.
     */
    private final ResourceDecoder<ImageDecoder.Source, Bitmap> decoder = new SourceBitmapDecoder<Bitmap>() {
        @Override
        protected Resource<Bitmap> decodeBitmap(ImageDecoder.Source source, int width, int height,
                ImageDecoder.OnHeaderDecodedListener listener) throws java.io.IOException {
            return new SimpleResource<>(ImageDecoder.decodeBitmap(source, listener));
        }
    };

    @Test
    public void decodesPngDownsampledAsAsked() throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteBuffer buffer = ByteBuffer.wrap(png.toByteArray());
        DataRewinderRegistry rewinders = new DataRewinderRegistry();
        rewinders.register(new ByteBufferRewinder.Factory());

        Options options = new Options().set(DownsampleStrategy.OPTION, DownsampleStrategy.FIT_CENTER);
        // With the position at the limit no bytes are left to read, so the decode only succeeds if
        // rewindAndGet moves the buffer back to its start.
        buffer.position(buffer.limit());
        Bitmap small = decoder.decode(ImageDecoder.createSource(rewinders.build(buffer).rewindAndGet()),
                50, 50, options).get();
        // FIT_CENTER into 50x50 scales 200x100 by min(50/200, 50/100) = 0.25, giving 50x25; pixel
        // (25, 12) lies in the middle and keeps the fill color.
        assertEquals(50, small.getWidth());
        assertEquals(25, small.getHeight());
        assertEquals(Color.RED, small.getPixel(25, 12));

        // Target.SIZE_ORIGINAL keeps the picture's own size.
        Bitmap full = decoder.decode(ImageDecoder.createSource(rewinders.build(buffer).rewindAndGet()),
                Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL, options).get();
        assertEquals(200, full.getWidth());
        assertEquals(100, full.getHeight());
    }
}
