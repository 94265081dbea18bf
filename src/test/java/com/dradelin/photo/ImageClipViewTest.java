/*
 * Robolectric tests that place ImageClipView alone on an activity's screen, give it a gradient
 * picture, and decode what it draws and crops back into picture coordinates. host lays the view
 * out, and cropping adds setClipImage and one draw. assertShows reads a pixel's red and green as x
 * and y, and its blue as proof that the pixel is not dimmed.
 */
package com.dradelin.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The crop control at a phone's 1080 x 1920, read from what it draws. The square is 972 wide; an
 * 800 x 600 picture fills it at zoom 1.62, so the square shows the picture's x 100..700.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ImageClipViewTest {
    private static final int W = 800, H = 600;

    /** A picture whose red tells the x and whose green tells the y; blue is 128 throughout. */
    static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Integer division keeps each channel in 0..255: x 400 gives red 127, which
                // assertShows reads back as 397.9. Each level spans about 3 pixels across and 2.3
                // down, so the checks allow 5.
                picture.setPixel(x, y, Color.rgb(x * 255 / (W - 1), y * 255 / (H - 1), 128));
            }
        }
        return picture;
    }

    /** An ImageClipView filling the screen of an Activity. */
    static ImageClipView host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the action bar the view fills the whole 1080 x 1920 screen, which the tests'
        // screen coordinates assume.
        activity.getActionBar().hide();
        ImageClipView view = new ImageClipView(activity);
        activity.setContentView(view);
        // Runs the pending layout, so the view has its size before screen sizes a bitmap from it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** What the screen shows, drawn over black. */
    static Bitmap screen(ImageClipView view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Black behind the view makes any part it leaves undrawn read as Color.BLACK, as the last
        // test checks.
        canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        return screen;
    }

    private static ImageClipView cropping(int gravity) {
        ImageClipView view = host();
        view.setClipImage(picture(), 300, 300, gravity);
        screen(view);
        return view;
    }

    private static void assertShows(float x, float y, int color) {
        assertEquals("picture x", x, Color.red(color) * (W - 1) / 255f, 5);
        assertEquals("picture y", y, Color.green(color) * (H - 1) / 255f, 5);
        assertEquals("undimmed", 128, Color.blue(color));
    }

    private static float span(Bitmap clip) {
        // How many picture columns the clip's width covers: 598 when the square shows x 100..700,
        // and less as the zoom grows.
        return (Color.red(clip.getPixel(299, 0)) - Color.red(clip.getPixel(0, 0))) * (W - 1) / 255f;
    }

    private static void drag(ImageClipView view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void squareShowsThePictureUndimmedAndTheClipIsItsRegion() {
        ImageClipView view = host();
        view.setClipImage(picture(), 300, 300);
        Bitmap screen = screen(view);
        assertShows(400, 300, screen.getPixel(540, 960));
        // x 20 lies left of the square, which spans 54..1026, and its blue of about 100 instead of
        // 128 shows the dimming.
        assertEquals("dimmed outside", 100, Color.blue(screen.getPixel(20, 960)), 2);

        Bitmap clip = view.getClipBitmap();
        assertEquals(300, clip.getWidth());
        assertEquals(300, clip.getHeight());
        assertShows(100, 0, clip.getPixel(0, 0));
        // Each clip pixel covers 2 picture pixels, so the last one starts at 100 + 2 * 299 = 698.
        assertShows(698, 598, clip.getPixel(299, 299));
    }

    @Test
    public void dragPansAndStopsWhereThePictureStillCoversTheSquare() {
        ImageClipView view = cropping(ImageClipView.GRAVITY_CENTER);
        drag(view, 500, 900, 600, 960);
        // The offset of 100 across is 100 / 1.62 = 62 picture pixels, moving the left edge from x
        // 100 to 38; the 60 down moves nothing, since the picture's height just fills the square.
        assertShows(38, 0, view.getClipBitmap().getPixel(0, 0));

        // A far drag stops with the picture's corner on the square's corner, in either direction.
        drag(view, 500, 900, 3000, 2500);
        assertShows(0, 0, view.getClipBitmap().getPixel(0, 0));
        drag(view, 500, 900, -3000, -2500);
        assertShows(799, 598, view.getClipBitmap().getPixel(299, 299));
    }

    @Test
    public void zoomChangesTheContentBetweenItsMinimumAndMaximum() {
        ImageClipView view = cropping(ImageClipView.GRAVITY_CENTER);
        view.setZoomIn();
        assertEquals("at the minimum already", 598, span(view.getClipBitmap()), 5);

        view.setZoomOut();
        // setZoomOut multiplies the zoom by 1.1, so the span falls to 598 / 1.1 = 544; twenty more
        // steps would pass 6 times, but the zoom stops at twice the minimum, a span of 299.
        assertEquals(598 / 1.1f, span(view.getClipBitmap()), 5);
        for (int i = 0; i < 20; i++) {
            view.setZoomOut();
        }
        assertEquals("maximum, twice the minimum", 299, span(view.getClipBitmap()), 5);
        for (int i = 0; i < 20; i++) {
            view.setZoomIn();
        }
        assertEquals("minimum", 598, span(view.getClipBitmap()), 5);
    }

    @Test
    public void translationTurnsTheContent() {
        ImageClipView view = cropping(ImageClipView.GRAVITY_CENTER);
        view.translation(90);
        Bitmap clip = view.getClipBitmap();
        // Turned clockwise: the picture's left column now runs along the top, from its bottom.
        assertShows(0, 599, clip.getPixel(0, 0));
        assertShows(0, 1, clip.getPixel(299, 0));
        assertShows(598, 599, clip.getPixel(0, 299));
    }

    @Test
    public void gravityMovesTheSquareAndWithoutClippingTheWholePictureFits() {
        ImageClipView top = cropping(ImageClipView.GRAVITY_TOP);
        // With GRAVITY_TOP the square starts at the screen's top, so row 10 shows picture y 10 /
        // 1.62 = 6, while the clip stays the same region as when centred.
        assertShows(400, 6, screen(top).getPixel(540, 10));
        assertShows(100, 0, top.getClipBitmap().getPixel(0, 0));

        ImageClipView bottom = cropping(ImageClipView.GRAVITY_BOTTOM);
        // With GRAVITY_BOTTOM, row 1910 is 10 above the screen's end, which is picture y 600 - 6 =
        // 594.
        assertShows(400, 594, screen(bottom).getPixel(540, 1910));
        assertShows(100, 0, bottom.getClipBitmap().getPixel(0, 0));

        // Unclipped, the picture fits the width at zoom 1.35, from y 555 to 1365.
        ImageClipView whole = host();
        whole.setClipImage(picture());
        Bitmap screen = screen(whole);
        assertShows(0, 0, screen.getPixel(0, 555));
        assertShows(799, 599, screen.getPixel(1079, 1364));
        // Rows 500 and 1366 lie just outside 555..1365, where only the black background shows.
        assertEquals(Color.BLACK, screen.getPixel(540, 500));
        assertEquals(Color.BLACK, screen.getPixel(540, 1366));
    }
}
