/*
 * Turns an InputStream that a subclass opens into an Ion BitmapInfo. loadBitmap hands back a
 * SimpleFuture at once. A task on Ion's bitmap executor then measures the stream, opens it again
 * and decodes it, and completes the future with the result or the error. Subclasses supply only
 * getInputStream, which loadBitmap calls twice per load. On the GIF path the second stream is
 * handed to loadGif. The base getInputStream returns null, so the loader relies on a subclass
 * overriding it.
 */
package com.a.b.h;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.util.StreamUtility;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.bitmap.IonBitmapCache;
import com.koushikdutta.ion.gif.GifDecoder;
import com.koushikdutta.ion.gif.GifFrame;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loads a bitmap from the stream that getInputStream(Context, String) supplies. The work runs on
 * Ion.getBitmapLoadExecutorService(), off the calling thread.
 */
public class StreamLoader extends SimpleLoader {
    /**
     * Never returns null, so this loader takes every uri it is given; failing to open or decode
     * shows up only as an exception in the future.
     */
    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion ion, final String key, final String uri, final int resizeToWidth,
            final int resizeToHeight, final boolean fullBitmapLoad) {

        final SimpleFuture<BitmapInfo> ret = new SimpleFuture<BitmapInfo>();
        // Callers get ret back right away, before it is complete. The bitmap or the failure
        // reaches it later, from the runnable.
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can close whichever stream was
                // opened last; it stays null until the first open.
                InputStream inputStream = null;
                try {
                    BitmapInfo bitmapInfo;

                    // The stream is opened twice. The first pass only yields options and size and
                    // is closed. A second stream is then opened for the actual decode.
                    inputStream = getInputStream(context, uri);
                    // prepareBitmapOptions reads this first stream, so the stream is spent
                    // afterwards; options carries outWidth, outHeight and outMimeType plus the
                    // settings derived from the requested size.
                    BitmapFactory.Options options = ion.getBitmapCache().prepareBitmapOptions(inputStream, resizeToWidth, resizeToHeight);
                    StreamUtility.closeQuietly(inputStream);

                    // size is the full image size from the first pass, taken before any reduction,
                    // and becomes the BitmapInfo's originalSize.
                    Point size = new Point(options.outWidth, options.outHeight);
                    inputStream = getInputStream(context, uri);

                    // GIFs go through the frame decoder only when fullBitmapLoad is set. Otherwise
                    // they decode as a single still bitmap.
                    if (fullBitmapLoad && TextUtils.equals("image/gif", options.outMimeType)) {
                        bitmapInfo = loadGif(key, size, inputStream, options);
                    } else {
                        // Decodes the fresh stream with the options from the first pass, so the
                        // settings chosen there apply to the real decode.
                        Bitmap bmp = IonBitmapCache.loadBitmap(inputStream, options);

                        // A null bitmap is turned into an exception, so the future never completes
                        // with an empty BitmapInfo.
                        if (bmp == null) {
                            throw new Exception("Bitmap failed to load");
                        }

                        bitmapInfo = new BitmapInfo(key, options.outMimeType, bmp, size);
                    }
                    bitmapInfo.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
                    ret.setComplete(bitmapInfo);

                } catch (final OutOfMemoryError e) {
                    // OutOfMemoryError is wrapped and reported through ret instead of propagating
                    // out of run().
                    ret.setComplete(new Exception(e), null);
                } catch (final Exception e) {
                    // Covers the IOException from either getInputStream call and from loadGif, so
                    // ret completes on every path and callers are never left waiting.
                    ret.setComplete(e);
                } finally {
                    // Closes whichever stream is current, including the second one when decoding
                    // threw.
                    StreamUtility.closeQuietly(inputStream);
                }
            }
        });

        return ret;
    }

    /**
     * Reads the whole stream into memory. The first frame becomes the bitmap, and the decoder is
     * kept on gifDecoder.
     */
    protected BitmapInfo loadGif(String key, Point size, InputStream inputStream, BitmapFactory.Options options) throws IOException {
        // The whole GIF is buffered as a byte array because GifDecoder works on a ByteBuffer, so
        // memory grows with file size; loadBitmap's finally block closes inputStream afterwards.
        GifDecoder decoder = new GifDecoder(ByteBuffer.wrap(StreamUtility.readToEndAsArray(inputStream)));
        // Only the first frame is decoded here; the remaining frames stay with the decoder stored
        // on gifDecoder.
        GifFrame firstBitmap = decoder.nextFrame();
        // When called from loadBitmap, options.outMimeType is always "image/gif" and size comes
        // from the first pass.
        final BitmapInfo bitmapInfo = new BitmapInfo(key, options.outMimeType, firstBitmap.image, size);
        bitmapInfo.gifDecoder = decoder;
        return bitmapInfo;
    }

    /**
     * Called twice per load, so each call must return a new stream that starts at the beginning.
     */
    protected InputStream getInputStream(Context context, String uri) throws IOException {
        return null;
    }

}
