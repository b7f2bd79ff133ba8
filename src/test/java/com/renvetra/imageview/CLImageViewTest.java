/*
 * Tests CLImageView and CLImageCache under Robolectric with native graphics, so the bitmaps have
 * real pixel data. Images are fetched over HTTP from localhost:18089. load builds a view with a
 * container, records each callback as a string and waits for the first one. The tests cover sizing
 * and fade-in, the average colour and image caches, reloading from the cache with the backend
 * stopped, collapsing on failure, and scaling in the cache.
 */
package com.renvetra.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.dranenix.dreamapp_android.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CLImageViewTest extends AppTestBase {
    private static final String INTRO = "http://localhost:18089/media/intro.png";
    /**
     * JUnit makes a new test instance for each test, so this list starts empty each time; a test
     * that loads twice clears it in between.
     */
    private final List<String> results = new ArrayList<>();

    private CLImageView load(String url, boolean useCached) {
        CLImageView view = new CLImageView(app);
        view.setContainerView(new FrameLayout(app));
        // A success records "WxH", plus " fading in" when the view's current animation is an
        // AlphaAnimation, for example "180x320 fading in". A failure records the error text.
        view._callback = new CLImageView.CLImageViewCallback() {
            public void imageViewDidLoad(Bitmap image, CLImageView mView) {
                Object fade = mView.getAnimation();
                results.add(image.getWidth() + "x" + image.getHeight() + (fade instanceof AlphaAnimation ? " fading in" : ""));
            }
            public void imageViewDidFailToLoad(String error, CLImageView mView) {
                results.add(error);
            }
        };
        view.loadImageURL(url, useCached);
        // Blocks until a callback has fired, so the returned view has either loaded or failed.
        waitFor(() -> !results.isEmpty());
        return view;
    }

    @Test
    public void imageLoadsByUrlSizesToItsRatioFadesInAndIsCached() {
        CLImageView view = load(INTRO, true);

        assertEquals("[180x320 fading in]", results.toString());
        // For the 180x320 intro image the view's minimum height becomes 320.
        assertEquals(320, view.getMinimumHeight());
        CLImageCache cache = CLImageCache.globalCache(app);
        // The average colour is stored after the load, so the test waits for it before comparing
        // it with rgb(0x33, 0x66, 0xcc).
        waitFor(() -> cache.hasAverageColor(INTRO));
        assertEquals(Color.rgb(0x33, 0x66, 0xcc), (int) cache.loadAverageColor(INTRO));
        assertNotNull(cache.getImage(INTRO));

        // With the backend stopped, the second load can only succeed from the cache. It must still
        // fade in and set the container's background to the cached average colour.
        backend.stop();
        results.clear();
        CLImageView cached = load(INTRO, true);
        assertEquals("[180x320 fading in]", results.toString());
        assertEquals(Color.rgb(0x33, 0x66, 0xcc), ((ColorDrawable) ((FrameLayout) cachedContainer(cached)).getBackground()).getColor());
    }

    /**
     * Reads the private _containerView field by reflection; a lookup failure becomes an
     * AssertionError, so the test fails rather than passing silently.
     */
    private static Object cachedContainer(CLImageView view) {
        try {
            java.lang.reflect.Field container = CLImageView.class.getDeclaredField("_containerView");
            container.setAccessible(true);
            return container.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void imageOfTheAverageColoursOwnSizeStaysDrawable() {
        String url = "http://localhost:18089/media/square.png";
        CLImageCache cache = CLImageCache.globalCache(app);
        // The bitmap is put straight into the cache before the load; the test then checks that the
        // bitmap the view holds is not recycled once the average colour has been computed.
        cache.saveImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), url);
        CLImageView view = load(url, true);

        waitFor(() -> cache.hasAverageColor(url));
        assertFalse(view._imageBitmap.isRecycled());
    }

    @Test
    public void failedLoadIsReportedAndCollapsesTheView() {
        CLImageView view = load("http://localhost:18089/media/missing.png", false);

        // A missing file reaches the failure callback as "Invalid Image" and leaves the view with
        // minimum height 0; useCached is false here.
        assertEquals("[Invalid Image]", results.toString());
        assertEquals(0, view.getMinimumHeight());
    }

    @Test
    public void cacheScalesWideImagesAndSkipsOnesExpectedTooTall() {
        CLImageCache cache = CLImageCache.globalCache(app);
        // Saving at 2160x1440 and reading back gives 1080x720, half size with the 3:2 ratio kept.
        cache.saveImage(Bitmap.createBitmap(2160, 1440, Bitmap.Config.ARGB_8888), "http://localhost:18089/media/wide.png");
        Bitmap wide = cache.getImage("http://localhost:18089/media/wide.png");
        assertEquals(1080, wide.getWidth());
        assertEquals(720, wide.getHeight());

        // Once an expected height of 5000 is recorded for the same URL, getImage returns null
        // instead of the cached bitmap.
        cache.saveExpectedHeight(5000, "http://localhost:18089/media/wide.png");
        assertNull(cache.getImage("http://localhost:18089/media/wide.png"));
    }
}
