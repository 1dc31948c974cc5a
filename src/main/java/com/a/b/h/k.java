package com.a.b.h;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import com.a.b.z;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loads a bitmap from the stream that a(Context, String) supplies. The work runs on com.a.b.k.a(),
 * off the calling thread.
 */
public class k extends j {
    @Override
    public com.a.a.b.e<com.a.b.a.b> a(final Context context, final com.a.b.k k, final String key, final String uri, final int resizeToWidth,
            final int resizeToHeight, final boolean fullBitmapLoad) {

        final com.a.a.b.i<com.a.b.a.b> ret = new com.a.a.b.i<com.a.b.a.b>();
        // Callers get ret back right away, before it is complete. The bitmap or the failure
        // reaches it later, from the runnable.
        com.a.b.k.a().execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    com.a.b.a.b bitmapInfo;

                    // The stream is opened twice. The first pass only yields options and size and
                    // is closed. A second stream is then opened for the actual decode.
                    inputStream = a(context, uri);
                    BitmapFactory.Options options = k.h().a(inputStream, resizeToWidth, resizeToHeight);
                    com.a.a.f.g.a(inputStream);

                    Point size = new Point(options.outWidth, options.outHeight);
                    inputStream = a(context, uri);

                    // GIFs go through the frame decoder only when fullBitmapLoad is set. Otherwise
                    // they decode as a single still bitmap.
                    if (fullBitmapLoad && TextUtils.equals("image/gif", options.outMimeType)) {
                        bitmapInfo = a(key, size, inputStream, options);
                    } else {
                        Bitmap bmp = com.a.b.a.d.a(inputStream, options);

                        if (bmp == null) {
                            throw new Exception("Bitmap failed to load");
                        }

                        bitmapInfo = new com.a.b.a.b(key, options.outMimeType, bmp, size);
                    }
                    bitmapInfo.e = z.LOADED_FROM_CACHE;
                    ret.b(bitmapInfo);

                } catch (final OutOfMemoryError e) {
                    // OutOfMemoryError is wrapped and reported through ret instead of propagating
                    // out of run().
                    ret.b(new Exception(e), null);
                } catch (final Exception e) {
                    ret.a(e);
                } finally {
                    // Closes whichever stream is current, including the second one when decoding
                    // threw.
                    com.a.a.f.g.a(inputStream);
                }
            }
        });

        return ret;
    }

    /**
     * Reads the whole stream into memory. The first frame becomes the bitmap, and the decoder is
     * kept on h.
     */
    protected com.a.b.a.b a(String key, Point size, InputStream inputStream, BitmapFactory.Options options) throws IOException {
        com.a.b.f.a decoder = new com.a.b.f.a(ByteBuffer.wrap(com.a.a.f.g.a(inputStream)));
        com.a.b.f.b firstBitmap = decoder.g();
        final com.a.b.a.b bitmapInfo = new com.a.b.a.b(key, options.outMimeType, firstBitmap.a, size);
        bitmapInfo.h = decoder;
        return bitmapInfo;
    }

    /**
     * Called twice per load, so each call must return a new stream that starts at the beginning.
     */
    protected InputStream a(Context context, String uri) throws IOException {
        return null;
    }

}
