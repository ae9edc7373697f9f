/*
 * Custom view that shows a Mandelbrot image rendered at half the view's width and height and
 * stretched to fill the view. onSizeChanged creates the bitmap and a Mandelbrot renderer and draws
 * the first image. onDraw only scales that bitmap, while taps, zoomOut and clearCanvas change the
 * renderer, which redraws the bitmap before returning, and then invalidate the view. One palette,
 * built in the constructor, is shared by every renderer instance, and onSizeChanged must have run
 * before any action or touch because the bitmap and renderer are created there.
 */
package com.wellelio.mandelbrot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CanvasView extends View
{
    /**
     * 6 * 2 * 64 gives 768 slots; the palette may fill fewer, and the number actually filled is
     * returned below.
     */
    private static final int PALETTE_ARRAY_SIZE = 6 * 2 * 64;

    // This defines the separation between adjacent colours (higher means less
    // total colours - lower means more total colours.)
    private static final int COLOUR_STEP = 32;

    private final Palette mPaletteArray;

    private final int mCountColours;

    private Bitmap mBitmapScrn;
    private boolean bPortraitMode;
    private Mandelbrot mMandelbrot;

    private Rect mSrc;
    private Rect mDst;

    public CanvasView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mPaletteArray = new Palette(PALETTE_ARRAY_SIZE);

        // The returned count is passed to Mandelbrot both as the number of colours and as the
        // iteration cap.
        mCountColours = mPaletteArray.GenerateClassicPalette(COLOUR_STEP, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Call superclass
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer halving: a 1081 x 2160 view gives a 540 x 1080 bitmap, a quarter of the pixels
        // to compute, and mSrc to mDst scales it back up.
        int bmpWidth = w / 2;
        int bmpHeight = h / 2;

        mSrc = new Rect(0, 0, bmpWidth, bmpHeight);
        mDst = new Rect(0, 0, w, h);

        // A square view counts as landscape.
        bPortraitMode = h > w;

        // Create temporary bitmap to draw into.
        mBitmapScrn = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

        // Perform the fractal bitmap calculation.
        mMandelbrot = new Mandelbrot(mBitmapScrn,
                                     mPaletteArray.mPalette,
                                     mCountColours,
                                     mCountColours,
                                     bPortraitMode);

        mMandelbrot.drawMandelbrot();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Re-scale the saved bitmap.
        canvas.drawBitmap(mBitmapScrn, mSrc, mDst, null);
    }

    /**
     * A fresh renderer drops the zoom history and returns to the initial window, redrawing into
     * the same bitmap.
     */
    public void clearCanvas()
    {
        // Perform the fractal bitmap calculation.
        mMandelbrot = new Mandelbrot(mBitmapScrn,
                                     mPaletteArray.mPalette,
                                     mCountColours,
                                     mCountColours,
                                     bPortraitMode);

        mMandelbrot.drawMandelbrot();

        // drawMandelbrot only writes the bitmap; invalidate is what gets onDraw to show it.
        invalidate();
    }

    public void saveImage()
    {
        new SaveBitmap(getContext()).save(mBitmapScrn);
    }

    public void zoomOut()
    {
        mMandelbrot.ZoomOut();

        invalidate();
    }

    @Override
    public boolean performClick ()
    {
        return super.performClick ();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int x;
        int y;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Halving matches the 2x stretch in onDraw and turns view coordinates into bitmap
            // pixels, e.g. a tap at (801, 400) becomes (400, 200).
            x = (int) ((event.getX()) / 2.0);
            y = (int) ((event.getY()) / 2.0);

            mMandelbrot.ZoomIn(x, y);

            performClick();

            invalidate();
        }
        // Returning true for every event keeps the gesture coming to this view; only ACTION_DOWN
        // zooms.
        return true;
    }
}
