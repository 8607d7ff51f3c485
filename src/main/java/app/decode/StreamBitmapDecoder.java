/*
 * Decodes Bitmaps from InputStreams for Glide by handing the stream to Downsampler inside three
 * layers. A RecyclableBufferedInputStream supports mark and reset, an ExceptionCatchingInputStream
 * records IOExceptions raised while reading, and a MarkEnforcingInputStream sits on top.
 * Downsampler reports back through StreamDecodeCallback, which caps the mark limit once the bounds
 * are read and, when decoding ends, turns any recorded read failure into a thrown exception.
 */
package app.decode;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ExceptionCatchingInputStream;
import com.bumptech.glide.util.MarkEnforcingInputStream;

public class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final Downsampler downsampler;
    private final ArrayPool arrayPool;

    public StreamBitmapDecoder(Downsampler downsampler, ArrayPool arrayPool) {
        this.downsampler = downsampler;
        this.arrayPool = arrayPool;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        RecyclableBufferedInputStream recyclableStream;
        boolean ownsStream;
        // A stream that is already a RecyclableBufferedInputStream is reused and left for its
        // owner to release. Any other stream is wrapped with a buffer from arrayPool, and this
        // method then owns that wrapper and releases it.
        if (source instanceof RecyclableBufferedInputStream) {
            recyclableStream = (RecyclableBufferedInputStream) source;
            ownsStream = false;
        } else {
            recyclableStream = new RecyclableBufferedInputStream(source, arrayPool);
            ownsStream = true;
        }

        // obtain hands out a pooled wrapper, so it is released in the finally block even when
        // decode throws.
        ExceptionCatchingInputStream exceptionStream = ExceptionCatchingInputStream.obtain(recyclableStream);
        MarkEnforcingInputStream markedStream = new MarkEnforcingInputStream(exceptionStream);
        StreamDecodeCallback callback = new StreamDecodeCallback(recyclableStream, exceptionStream);
        try {
            return downsampler.decode(markedStream, width, height, options, callback);
        } finally {
            exceptionStream.release();
            if (ownsStream) {
                recyclableStream.release();
            }
        }
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        return downsampler.handles(source);
    }

    static class StreamDecodeCallback implements Downsampler.DecodeCallbacks {
        private final RecyclableBufferedInputStream stream;
        private final ExceptionCatchingInputStream exceptionStream;

        StreamDecodeCallback(RecyclableBufferedInputStream stream, ExceptionCatchingInputStream exceptionStream) {
            this.stream = stream;
            this.exceptionStream = exceptionStream;
        }

        @Override
        public void onObtainBounds() {
            // Runs after Downsampler has read the image bounds; it caps the mark limit at the
            // buffer already allocated before the stream is reset for the full decode.
            stream.fixMarkLimit();
        }

        @Override
        public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled) {
            try {
                // A read error swallowed by ExceptionCatchingInputStream can still leave a partly
                // decoded bitmap. That bitmap goes back to the pool so it is not lost, and the
                // stored IOException is then thrown.
                IOException exceptionAfterDecode = exceptionStream.getException();
                if (exceptionAfterDecode != null) {
                    if (downsampled != null) {
                        bitmapPool.put(downsampled);
                    }
                    throw exceptionAfterDecode;
                }
            } catch (Throwable thrown) {
                // The catch also takes the IOException thrown just above, and rethrow passes it on
                // unchanged even though this method cannot declare it.
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
