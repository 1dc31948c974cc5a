/*
 * Makes thumbnails of local video files for Ion. loadBitmap screens the uri on the caller's thread
 * and declines with null, which leaves the request to another loader. Accepted requests grab a
 * frame on Ion's bitmap executor. The frame comes either from ThumbnailUtils or from
 * createVideoThumbnail's MediaMetadataRetriever, depending on mustUseThumbnailUtils and the API
 * level. It is then shrunk only when both sides exceed twice the request. Every run of the task
 * completes the returned future, except one that finds the future already cancelled.
 */
package com.a.b.h;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.loader.MediaFile;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.io.File;
import java.net.URI;

/**
 * Builds video thumbnails for file URIs. For any other URI it returns null instead of a future.
 */
public class VideoLoader extends SimpleLoader {

    /**
     * Grabs a frame from the video at the given path. Errors from release() are swallowed so they
     * cannot replace the returned frame or an exception from setDataSource or getFrameAtTime.
     */
    @TargetApi (Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap createVideoThumbnail(String videoUrl) {

        // A new retriever for each call, so thumbnails made at the same time on the executor never
        // share one.
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();

        try {
            mMMR.setDataSource(videoUrl);
            // With no time argument the retriever picks the frame; a null result here becomes the
            // failure raised in loadBitmap.
            return mMMR.getFrameAtTime();
        } finally {
            // release() runs even when setDataSource throws, so the retriever is freed on every
            // path.
            try {
                mMMR.release();
            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * True when the manufacturer name contains "samsung" in any letter case.
     */
    static boolean mustUseThumbnailUtils() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    /**
     * The decline checks only test the uri string and allocate nothing, so a declined request
     * costs no executor work.
     */
    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion ion, final String key, final String uri, final int resizeToWidth,
            final int resizeToHeight, final boolean fullBitmapLoad) {

        // Only URIs starting with "file" are handled here.
        if (!uri.startsWith("file")) {
            return null;
        }

        // info is final so the runnable can read its mimeType later; a file need not exist to pass
        // this check, as a missing path still reaches URI.create.
        final MediaFile.MediaFileType info = MediaFile.getFileType(uri);
        // Declines unless getFileType yields info and isVideoFileType accepts its fileType field.
        if (info == null || !MediaFile.isVideoFileType(info.fileType)) {
            return null;
        }

        final SimpleFuture<BitmapInfo> ret = new SimpleFuture<BitmapInfo>();
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // skip the work if the request was cancelled
                if (ret.isCancelled()) {
                    // Returning leaves a cancelled future as it is, without completing it again.
                    return;
                }

                try {
                    // A malformed URI, e.g. one holding a space, or one that is not absolute fails
                    // here and is reported through ret.
                    File file = new File(URI.create(uri));
                    Bitmap bitmap;
                    // Samsung devices and API levels below 10 use ThumbnailUtils
                    if (VideoLoader.mustUseThumbnailUtils() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                        // This branch passes the absolute path, not the uri; the frame comes back
                        // at whatever size MINI_KIND gives, before the scaling below.
                        bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    } else {
                        bitmap = VideoLoader.createVideoThumbnail(file.getAbsolutePath());
                    }

                    // Both thumbnail paths can return null, which is reported as a failure.
                    if (bitmap == null) {
                        throw new Exception("video bitmap failed to load");
                    }

                    // size records the original dimensions, taken before any scaling below.
                    Point size = new Point(bitmap.getWidth(), bitmap.getHeight());

                    // scale the bitmap down if it is more than twice the requested size
                    if (bitmap.getWidth() > resizeToWidth * 2 && bitmap.getHeight() > resizeToHeight * 2) {
                        // The smaller ratio keeps the aspect ratio and fits both bounds. For
                        // example, 1920x1080 with a 200x200 request gives 0.104 and 0.185. Using
                        // 0.104 yields 200x112.
                        float densityX = (float)resizeToWidth / (float)bitmap.getWidth();
                        float densityY = (float)resizeToHeight / (float)bitmap.getHeight();
                        // Both sides exceed twice the request here, so each ratio is below 0.5 and
                        // the bitmap only ever shrinks, never grows.
                        float density = Math.min(densityX, densityY);
                        // A zero requested width or height makes density 0. The bitmap is then
                        // kept unscaled rather than scaled to nothing.
                        if (density != 0)
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * density), (int)(bitmap.getHeight() * density), true);
                    }

                    // mimeType comes from the uri check, not from the video; the bitmap may be
                    // scaled while size stays the unscaled frame size.
                    BitmapInfo bitmapInfo = new BitmapInfo(key, info.mimeType, bitmap, size);
                    bitmapInfo.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
                    ret.setComplete(bitmapInfo);
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is wrapped so it is reported through ret like any other
                    // failure.
                    ret.setComplete(new Exception(e));
                } catch (Exception e) {
                    // Includes the IllegalArgumentException from URI.create and the exception
                    // raised for a null frame.
                    ret.setComplete(e);
                }
            }
        });

        return ret;
    }

}
