/*
 * Checks image loading against a local HTTP server that answers every request with one 64×48 red
 * PNG. setImageView downloads asynchronously into a cache folder, fetchImage shares that folder,
 * and a URL already cached there needs no further request. setUp gives each test a fresh server
 * and tearDown closes it. The second test writes the PNG to disk twice, once as is and once
 * zero-padded to 600 KB, and checks the width that fittableDecodeFromPath returns for each.
 */
package com.quararex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.quararex.lib.util.ImageHelper;
import com.quararex.lib.util.UIHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.quararex.lib.LocalHttpServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Images: UIHelper through ImageDownloader, ImageHelper through FileProxy, sampled decoding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // The size is 64 by 48, so a width or height asserted later shows that the served PNG was
        // decoded and at what scale.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, bos);
        png = bos.toByteArray();
        // Whatever the URL, the answer is this PNG with status 200; the server records every
        // request, and the request counts below rely on that.
        server = new LocalHttpServer((ex, req) -> LocalHttpServer.send(ex, 200, png));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns null while no drawable is set. The cast assumes any drawable set by the code under
     * test is a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imagesComeFromDownloadThenFromTheSharedDiskCache() throws Exception {
        String dir = tmp.newFolder("icons").getPath();
        ImageView first = new ImageView(ctx);
        UIHelper.setImageView(ctx, first, "http://images.example/a.png", dir);
        assertNull("shown only once downloaded", shown(first));
        // await runs the main looper until the downloaded bitmap has been posted to the view,
        // failing after 10 s.
        await(() -> shown(first) != null);
        assertEquals(64, shown(first).getWidth());
        assertEquals(Color.RED, shown(first).getPixel(3, 3));

        String other = "http://images.example/b.png";
        // fetchImage returns the bitmap directly. Afterwards the server has seen exactly two
        // requests, one for a.png and one for b.png.
        assertEquals(48, ImageHelper.fetchImage(other, dir).getHeight());
        assertEquals(2, server.requests.size());

        // What FileProxy saved, ImageDownloader finds on disk: no download, shown at once.
        ImageView second = new ImageView(ctx);
        UIHelper.setImageView(ctx, second, other, dir);
        // There is no await here, so the bitmap must already be set when setImageView returns.
        assertEquals(64, shown(second).getWidth());
        assertEquals(48, ImageHelper.fetchImage(other, dir).getHeight());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void largeFilesAreDecodedSampled() throws Exception {
        File small = tmp.newFile("small.png");
        Files.write(small.toPath(), png);
        assertEquals(64, ImageHelper.fittableDecodeFromPath(small.getPath()).getWidth());
        // The same image padded past 512 KB is decoded at a quarter of its size.
        File large = tmp.newFile("large.png");
        Files.write(large.toPath(), Arrays.copyOf(png, 600 * 1024));
        // Worked: 600 * 1024 = 614400 bytes, and the decoded width 16 is 64 / 4. The padding
        // changes only the file size, so the width difference comes from the size alone.
        assertEquals(16, ImageHelper.fittableDecodeFromPath(large.getPath()).getWidth());
    }
}
