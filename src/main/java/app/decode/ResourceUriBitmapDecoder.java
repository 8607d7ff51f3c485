/*
 * Decodes android.resource URIs into Bitmaps for Glide. The wrapped ResourceDrawableDecoder first
 * loads the URI as a Drawable, and DrawableToBitmapConverter then turns that Drawable into a
 * Bitmap resource at the requested size using the bitmap pool.
 */
package app.decode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.Resource;

public class ResourceUriBitmapDecoder implements ResourceDecoder<Uri, Bitmap> {
    private final ResourceDrawableDecoder drawableDecoder;
    private final BitmapPool bitmapPool;

    public ResourceUriBitmapDecoder(ResourceDrawableDecoder drawableDecoder, BitmapPool bitmapPool) {
        this.drawableDecoder = drawableDecoder;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(Uri source, int width, int height, Options options) {
        Resource<Drawable> resource = drawableDecoder.decode(source, width, height, options);
        // A null resource means the drawable decoder could not load this URI; passing null on
        // tells Glide this decoder produced nothing.
        if (resource == null) {
            return null;
        }
        Drawable drawable = resource.get();
        return DrawableToBitmapConverter.convert(bitmapPool, drawable, width, height);
    }

    @Override
    public boolean handles(Uri source, Options options) {
        // Accepts only URIs whose scheme is android.resource.
        return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(source.getScheme());
    }
}
