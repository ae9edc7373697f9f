/*
 * Unit tests that draw Mandelbrot directly into small bitmaps and read the pixels back. The
 * constructor takes the bitmap, a palette array, two counts and the portrait flag. drawMandelbrot
 * fills the bitmap, and the pixels are checked straight after ZoomIn and ZoomOut with no further
 * draw call, so those calls redraw by themselves.
 */
package com.wellelio.mandelbrot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The escape count, the mapping of pixels and taps in both orientations, and the zoom stack. */
@RunWith(RobolectricTestRunner.class)
public class MandelbrotTest
{
    /**
     * Copies the pixels in row-major order, so pixel (x, y) sits at index y * width + x.
     */
    private static int[] pixels(Bitmap bitmap)
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Mandelbrot classic(Bitmap bitmap, boolean portrait)
    {
        Palette palette = new Palette(6 * 2 * 64);
        // The palette's returned colour count is passed as both counts, so the pixels use only
        // entries that were filled.
        int count = palette.GenerateClassicPalette(32, false);
        Mandelbrot mandelbrot = new Mandelbrot(bitmap, palette.mPalette, count, count, portrait);
        mandelbrot.drawMandelbrot();
        return mandelbrot;
    }

    @Test
    public void pixelsGetTheEscapeCountOfTheirPointInBothOrientations()
    {
        int[] palette = new int[10];
        for (int i = 0; i < palette.length; i++)
            palette[i] = 0xFF000000 | i;
        // Escape counts on the start window's grid: real -2, -1, 0 by imaginary -1, 0. -1 - i
        // escapes at step 2, -2 and -2 - i at once, and points inside get maxIters - 1.
        int[][] counts = {{0, 2, 9}, {0, 9, 9}};

        Bitmap landscape = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        new Mandelbrot(landscape, palette, 10, 10, false).drawMandelbrot();
        Bitmap portrait = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        // Portrait swaps the axes: real runs down the 2x3 bitmap and imaginary across, so portrait
        // pixel (imaginary, real) must match landscape pixel (real, imaginary).
        new Mandelbrot(portrait, palette, 10, 10, true).drawMandelbrot();

        for (int imaginary = 0; imaginary < 2; imaginary++)
            for (int real = 0; real < 3; real++)
            {
                assertEquals(palette[counts[imaginary][real]], landscape.getPixel(real, imaginary));
                assertEquals(palette[counts[imaginary][real]], portrait.getPixel(imaginary, real));
            }
    }

    @Test
    public void zoomInHalvesTheViewAroundTheTappedPixelInBothOrientations()
    {
        for (boolean portrait : new boolean[] {false, true})
        {
            int w = portrait ? 48 : 64;
            int h = portrait ? 64 : 48;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Mandelbrot mandelbrot = classic(bitmap, portrait);
            int[] before = pixels(bitmap);

            mandelbrot.ZoomIn(20, 30);
            // Zooming by two about (20, 30) puts the tapped pixel at the centre, and a pixel k
            // steps from the tap moves to 2k from the centre; with w=64, h=48 and j=k=8,
            // before[38*64+28] must equal pixel (48, 40).
            for (int j = -8; j <= 8; j++)
                for (int k = -8; k <= 8; k++)
                    assertEquals(before[(30 + j) * w + 20 + k], bitmap.getPixel(w / 2 + 2 * k, h / 2 + 2 * j));
        }
    }

    @Test
    public void zoomInStopsAtLevel47AndZoomOutReturnsFromThere()
    {
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        Mandelbrot mandelbrot = classic(bitmap, false);
        int[] start = pixels(bitmap);
        // This first zoom is level 1, kept to check that zooming out returns here exactly.
        mandelbrot.ZoomIn(5, 4);
        int[] level1 = pixels(bitmap);

        // Levels 2 to 47, then one more that is refused.
        for (int level = 2; level <= 48; level++)
            mandelbrot.ZoomIn(5, 4);
        // 46 ZoomOut calls take the view from level 47 back to level 1, which can only match if
        // the refused 48th ZoomIn pushed nothing.
        for (int level = 47; level > 1; level--)
            mandelbrot.ZoomOut();
        assertArrayEquals(level1, pixels(bitmap));
        mandelbrot.ZoomOut();
        assertArrayEquals(start, pixels(bitmap));
    }
}
