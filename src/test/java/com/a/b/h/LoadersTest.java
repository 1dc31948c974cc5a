/*
 * Runs VideoLoader and StreamLoader through a real Ion image load into an ImageView. It also calls
 * VideoLoader.loadBitmap directly to check scaling and declines. Each test builds its own Ion and
 * inserts the loader under test into it. Video frames come from Robolectric's
 * ShadowMediaMetadataRetriever, and test images are written with ImageIO into a temporary folder.
 */
package com.a.b.h;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.example.freemusicarchive.WithApi;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.bitmap.BitmapDecodeException;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Ion is the loaders' host: an Ion with one of them asked first loads each image. Native graphics
 * decode the streams for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadersTest extends WithApi {
    /**
     * TemporaryFolder deletes the images and clip files written during a test once it ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private Ion ion;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // An Ion of its own for each test, without Ion's own video loader, so VideoLoader has to do
        // the work
        ion = Ion.getInstance(context, "loaders-" + System.nanoTime());
        ion.configure().getLoaders().remove(ion.configure().getVideoLoader());
    }

    /**
     * Returns Ion's result for the view, which holds either the BitmapInfo or the exception, so
     * failures are checked through getException instead of being thrown.
     */
    private ImageViewBitmapInfo load(String uri) throws Exception {
        ImageView view = new ImageView(context);
        Future<ImageViewBitmapInfo> future = ion.build(view).load(uri).withBitmapInfo();
        // Ion fetches an image view's image once the screen draws it
        view.getDrawable().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // The load runs on Ion's executor, so the test polls with WithApi's waitFor until the
        // future is done.
        waitFor(future::isDone);
        return future.get();
    }

    private File image(String format, int width, int height) throws IOException {
        File file = File.createTempFile("image", "." + format, folder.getRoot());
        // A blank RGB image of the given size; format names the ImageIO writer, such as "png" or
        // "gif", and also becomes the file suffix.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    @Test
    public void videoLoaderGivesAFrameScaledToFitWithItsOriginalSize() throws Exception {
        ion.configure().insertLoader(new VideoLoader());
        File video = File.createTempFile("clip", ".mp4", folder.getRoot());
        // The shadow serves this 1920x1080 bitmap for the clip's path, while the .mp4 file itself
        // stays empty.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        // Through Ion the frame keeps its full 1920 width, and the MIME type comes from the .mp4
        // name.
        BitmapInfo info = load(video.toURI().toString()).getBitmapInfo();
        assertEquals(1920, info.bitmap.getWidth());
        assertEquals("video/mp4", info.mimeType);

        // Asked for 200 x 200, as Ion asks for a resized image: scaled to fit, keeping the original size
        info = new VideoLoader().loadBitmap(context, ion, "video", video.toURI().toString(), 200, 200, false).get();
        assertEquals(200, info.bitmap.getWidth());
        assertEquals(112, info.bitmap.getHeight());
        assertEquals(1920, info.originalSize.x);
        assertEquals(1080, info.originalSize.y);
        // Not more than twice the asked size: kept as it is
        assertEquals(1920, new VideoLoader().loadBitmap(context, ion, "video", video.toURI().toString(), 960, 540, false).get().bitmap.getWidth());
        // A path with a space, written into the URI as it is: an error, not an endless wait
        assertTrue(load("file://" + folder.getRoot() + "/my clip.mp4").getException() instanceof IllegalArgumentException);

        // Declined: not a video, or not a file; Ion's HTTP loader answers the latter
        VideoLoader loader = new VideoLoader();
        // The PNG's uri starts with "file" but fails the video type check.
        assertNull(loader.loadBitmap(context, ion, "key", image("png", 24, 12).toURI().toString(), 0, 0, false));
        // The server uri does not start with "file", so it is declined before its .mp4 name is
        // examined.
        assertNull(loader.loadBitmap(context, ion, "key", api.getUrl() + "/image/clip.mp4", 0, 0, false));
        // Once VideoLoader declines, Ion fetches the same path over HTTP, and the response decodes
        // to a bitmap 16 pixels wide.
        assertEquals(16, load(api.getUrl() + "/image/clip.mp4").getBitmapInfo().bitmap.getWidth());
    }

    @Test
    public void streamLoaderDecodesTheStreamItsSubclassOpens() throws Exception {
        // Each call opens a new FileInputStream on the file, which gives loadBitmap the fresh
        // stream it needs for each of its two passes.
        ion.configure().insertLoader(new StreamLoader() {
            @Override
            protected InputStream getInputStream(Context context, String uri) throws IOException {
                return new FileInputStream(new File(URI.create(uri)));
            }
        });
        BitmapInfo png = load(image("png", 40, 30).toURI().toString()).getBitmapInfo();
        // originalSize comes from the first pass and the bitmap from the second; for this image
        // both are 40x30.
        assertEquals(40, png.originalSize.x);
        assertEquals(30, png.bitmap.getHeight());
        assertEquals("image/png", png.mimeType);
        // Only loadGif sets gifDecoder, and a PNG never reaches it.
        assertNull(png.gifDecoder);

        BitmapInfo gif = load(image("gif", 20, 10).toURI().toString()).getBitmapInfo();
        // A decoder here shows Ion passed fullBitmapLoad as true, since loadGif runs only then.
        assertNotNull(gif.gifDecoder);
        assertEquals(20, gif.bitmap.getWidth());

        // toURI makes the relative name absolute; the first getInputStream throws
        // FileNotFoundException, which reaches the result unwrapped.
        assertTrue(load(new File("missing.png").toURI().toString()).getException() instanceof FileNotFoundException);
        File garbage = File.createTempFile("garbage", ".png", folder.getRoot());
        Files.write(garbage.toPath(), new byte[]{1, 2, 3});
        // Three bytes are no image, and the failure reaches the result as Ion's
        // BitmapDecodeException.
        assertTrue(load(garbage.toURI().toString()).getException() instanceof BitmapDecodeException);
    }
}
