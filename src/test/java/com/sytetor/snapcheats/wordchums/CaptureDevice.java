/*
 * Swaps three platform classes for Robolectric shadows so screen-capture code can run in a test.
 * MediaProjectionManager hands out a projection whatever the consent result holds. The
 * projection's virtual display posts one frame into the given surface. ImageReader answers every
 * acquire with a Frame built from the static screen bitmap. Tests must set screen before capture
 * starts, and since each Frame reads it on every call, a later change shows in the next frame.
 */
package com.sytetor.snapcheats.wordchums;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * Test stand-in for the device's screen capture, which Robolectric lacks: a granted consent gives
 * a projection; its virtual display shows {@link #screen} once, as an RGBA_8888 frame whose rows
 * are padded as a device pads them. Use with @Config(shadows = {CaptureDevice.Consent.class,
 * CaptureDevice.Projection.class, CaptureDevice.Frames.class}).
 */
public class CaptureDevice {
    /** What the screen shows; screen sized. */
    static Bitmap screen;

    @Implements(MediaProjectionManager.class)
    public static class Consent {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // resultCode and data are ignored, so even a denied consent yields a projection. It is
            // built with the application context and a null binder, which the empty shadowed
            // constructor below never touches.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        /**
         * Empty, so building a projection needs no projection service or display manager.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Locking and posting an empty canvas sends a single frame to the surface, so its
            // reader sees one image arrive; no display object is returned.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            // Returns a new Frame on every call, even with no frame posted, so repeated acquires
            // keep reading the current screen.
            return new Frame();
        }
    }

    /** The screen as a frame: 4 bytes a pixel, each row padded with 8 pixels. */
    static class Frame extends Image {
        /**
         * Builds a fresh buffer on each call, placing rows of width*4 pixel bytes rowStride apart
         * with 32 padding bytes after each. For example, a 1080-pixel-wide screen gives a
         * rowStride of 4352, with each row's pixels filling the first 4320 bytes. screen must hold
         * 4 bytes a pixel, or the one-row copy overruns row and throws.
         */
        public Plane[] getPlanes() {
            int width = screen.getWidth(), rowStride = (width + 8) * 4;
            ByteBuffer buffer = ByteBuffer.allocate(rowStride * screen.getHeight());
            for (int y = 0; y < screen.getHeight(); y++) {
                ByteBuffer row = ByteBuffer.allocate(width * 4);
                Bitmap.createBitmap(screen, 0, y, width, 1).copyPixelsToBuffer(row);
                // Jumping to y * rowStride leaves each padding gap as untouched zeros instead of
                // packing the rows together.
                buffer.position(y * rowStride);
                buffer.put(row.array());
            }
            // Puts the position back at 0 so the consumer reads from the first row.
            buffer.rewind();
            return new Plane[]{new Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buffer; }
            }};
        }

        public int getFormat() { return 1; }
        public int getWidth() { return screen.getWidth(); }
        public int getHeight() { return screen.getHeight(); }
        /**
         * Timestamp, transform and scaling mode are fixed zeros, and close has nothing to release.
         */
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public void close() { }
    }
}
