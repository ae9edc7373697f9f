/*
 * Renders the Mandelbrot set into a bitmap given by the caller, keeping the current window on the
 * complex plane and a history of earlier windows for zooming back. drawMandelbrot, ZoomIn and
 * ZoomOut each reset the shared row counter and call CreateMandelbrot, which runs four Fractalize
 * tasks on a thread pool and blocks until they finish. Each task claims its own starting row and
 * draws every fourth row from there, and Mandel's escape count for each pixel indexes the palette.
 * In portrait mode rows map to the real axis and columns to the imaginary axis, so the image lies
 * on its side; ZoomIn maps taps the same way.
 */
package com.wellelio.mandelbrot;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class Mandelbrot
{
    /**
     * Length of the history arrays; ZoomIn stops at level MAX_ZOOM - 1 = 47, so indices stay in
     * 0..47.
     */
    private static final int MAX_ZOOM       = 48;
    /**
     * Used both as the pool size and as the row stride in Fractalize; with four tasks submitted
     * and starts 0..3, a stride of 4 covers every row exactly once.
     */
    private static final int COUNT_THREADS  = 4;

    // Bitmap
    private final Bitmap mBmp;

    // array of colours
    private final int[] mPalette;

    // count max colours
    private final int mMaxColours;

    // count max iterations
    private final int mMaxIters;

    // true: portrait mode
    private final boolean bPortraitMode;

    // first line for the next worker thread; each thread draws every COUNT_THREADS-th line
    private final AtomicInteger mStartLine = new AtomicInteger();

    // real coord. of windows corner
    private double mCur_min_x;

    // real coord. of windows corner
    private double mCur_max_x;

    // real coord. of windows corner
    private double mCur_min_y;

    // real coord. of windows corner
    private double mCur_max_y;

    // bitmap size in pixels
    private final int mScrnWidth;
    private final int mScrnHeight;

    /**
     * Index of the current window in the history arrays; 0 is the initial view.
     */
    private int mZoomLevel;

    /**
     * Parallel arrays: entry k holds the window at zoom level k, and entries above the current
     * level are overwritten by the next ZoomIn.
     */
    private final double[] MinX;
    private final double[] MaxX;
    private final double[] MinY;
    private final double[] MaxY;

    /**
     * Only sets up the initial window (real -2..1, imaginary -1..1) at level 0; nothing is drawn
     * until drawMandelbrot is called. The palette array is kept by reference.
     */
    Mandelbrot (Bitmap bmp,
                int[] palette,
                int maxColours,
                int maxIters,
                boolean bPortraitMode)
    {
        mBmp = bmp;
        mPalette = palette;
        mMaxColours = maxColours;
        mMaxIters = maxIters;
        this.bPortraitMode = bPortraitMode;

        // initial windows coord.
        mCur_min_x = -2.0f;
        mCur_max_x = 1.0f;
        mCur_min_y = -1.0f;
        mCur_max_y = 1.0f;

        mScrnWidth = bmp.getWidth();
        mScrnHeight = bmp.getHeight();
        mZoomLevel = 0;
        mStartLine.set(0);
        MinX = new double[MAX_ZOOM];
        MaxX = new double[MAX_ZOOM];
        MinY = new double[MAX_ZOOM];
        MaxY = new double[MAX_ZOOM];

        // Storing level 0 lets ZoomOut restore the initial window exactly.
        MinX[0] = mCur_min_x;
        MaxX[0] = mCur_max_x;
        MinY[0] = mCur_min_y;
        MaxY[0] = mCur_max_y;
    }

    void drawMandelbrot ()
    {
        // A previous draw leaves the counter at 4 after four getAndIncrement calls; without the
        // reset the workers would start at rows 4..7 and leave the top rows undrawn.
        mStartLine.set(0);
        CreateMandelbrot();
    }

    void ZoomIn (int x, int y)
    {
        // At the deepest level a tap is ignored and nothing is redrawn.
        if (mZoomLevel >= MAX_ZOOM - 1) return;

        double mandelbrot_center_x;
        double mandelbrot_center_y;

        double x_max_min;
        double y_max_min;

        double X_unit;
        double Y_unit;

        // In portrait the tap column spans the imaginary range across the width and the tap row
        // spans the real range across the height, matching Fractalize's portrait mapping.
        if (bPortraitMode)
        {
            // Calc. new windows center.
            x_max_min = mCur_max_x - mCur_min_x;
            y_max_min = mCur_max_y - mCur_min_y;

            Y_unit = y_max_min / mScrnWidth;
            X_unit = x_max_min / mScrnHeight;

            mandelbrot_center_y = mCur_min_y + (x * Y_unit);
            mandelbrot_center_x = mCur_min_x + (y * X_unit);

            // Change windows size: 1/2
            mCur_min_x = mandelbrot_center_x - (x_max_min / 4.0);
            mCur_max_x = mandelbrot_center_x + (x_max_min / 4.0);

            mCur_min_y = mandelbrot_center_y - (y_max_min / 4.0);
            mCur_max_y = mandelbrot_center_y + (y_max_min / 4.0);
        }
        else
        {
            // Calc. new windows center.
            x_max_min = mCur_max_x - mCur_min_x;
            y_max_min = mCur_max_y - mCur_min_y;

            X_unit = x_max_min / mScrnWidth;
            Y_unit = y_max_min / mScrnHeight;

            mandelbrot_center_x = mCur_min_x + (x * X_unit);
            mandelbrot_center_y = mCur_min_y + (y * Y_unit);

            // Change windows size: 1/2
            mCur_min_x = mandelbrot_center_x - (x_max_min / 4.0);
            mCur_max_x = mandelbrot_center_x + (x_max_min / 4.0);

            mCur_min_y = mandelbrot_center_y - (y_max_min / 4.0);
            mCur_max_y = mandelbrot_center_y + (y_max_min / 4.0);
        }

        // The new window goes to the next index, so the previous level keeps the old window for
        // ZoomOut.
        ++mZoomLevel;

        MinX[mZoomLevel] = mCur_min_x;
        MaxX[mZoomLevel] = mCur_max_x;
        MinY[mZoomLevel] = mCur_min_y;
        MaxY[mZoomLevel] = mCur_max_y;

        mStartLine.set(0);
        CreateMandelbrot();
    }

    void ZoomOut()
    {
        // At level 0 there is nothing to restore, and nothing is redrawn.
        if (mZoomLevel <= 0) return;

        --mZoomLevel;

        // The window is read back from history rather than recomputed, so zooming out returns to
        // exactly the earlier coordinates.
        mCur_min_x = MinX[mZoomLevel];
        mCur_max_x = MaxX[mZoomLevel];
        mCur_min_y = MinY[mZoomLevel];
        mCur_max_y = MaxY[mZoomLevel];

        mStartLine.set(0);
        CreateMandelbrot();
    }

    private void CreateMandelbrot()
    {
        ExecutorService   scheduledExecutorService;
        scheduledExecutorService = Executors.newScheduledThreadPool(COUNT_THREADS);

        // The four tasks are identical; they differ only in the start row each takes from
        // mStartLine.
        Future<String> scheduledFuture1 =
                scheduledExecutorService.submit(new Callable<String>() {
                    @Override
                    public String call() {
                        Fractalize();

                        return "Exit1";
                    }
                });

        Future<String> scheduledFuture2 =
                scheduledExecutorService.submit(new Callable<String>() {
                    @Override
                    public String call() {
                        Fractalize();

                        return "Exit2";
                    }
                });

        Future<String> scheduledFuture3 =
                scheduledExecutorService.submit(new Callable<String>() {
                    @Override
                    public String call() {
                        Fractalize();

                        return "Exit3";
                    }
                });

        Future<String> scheduledFuture4 =
                scheduledExecutorService.submit(new Callable<String>() {
                    @Override
                    public String call() {
                        Fractalize();

                        return "Exit4";
                    }
                });

        // Waiting on each future in turn means the method returns only after every task has
        // finished or failed; failures are only printed.
        String result = "Failed to get result";
        try
        {
            result = scheduledFuture1.get();
        }
        catch (InterruptedException e)
        {
            System.out.println("scheduledFuture.get() threw InterruptedException!");
        }
        catch (ExecutionException e)
        {
            System.out.println("scheduledFuture.get() threw ExecutionException!");
        }
        if ("Exit1".equals(result))
        {
            // Successfully exited Thread 1.
        }

        result = "Failed to get result";
        try
        {
            result = scheduledFuture2.get();
        }
        catch (InterruptedException e)
        {
            System.out.println("scheduledFuture.get() threw InterruptedException!");
        }
        catch (ExecutionException e)
        {
            System.out.println("scheduledFuture.get() threw ExecutionException!");
        }
        if ("Exit2".equals(result))
        {
            // Successfully exited Thread 2.
        }

        result = "Failed to get result";
        try
        {
            result = scheduledFuture3.get();
        }
        catch (InterruptedException e)
        {
            System.out.println("scheduledFuture.get() threw InterruptedException!");
        }
        catch (ExecutionException e)
        {
            System.out.println("scheduledFuture.get() threw ExecutionException!");
        }
        if ("Exit3".equals(result))
        {
            // Successfully exited Thread 3.
        }

        result = "Failed to get result";
        try
        {
            result = scheduledFuture4.get();
        }
        catch (InterruptedException e)
        {
            System.out.println("scheduledFuture.get() threw InterruptedException!");
        }
        catch (ExecutionException e)
        {
            System.out.println("scheduledFuture.get() threw ExecutionException!");
        }
        if ("Exit4".equals(result))
        {
            // Successfully exited Thread 4.
        }

        // A new pool is created for every draw, so it is shut down here to let its threads end,
        // waiting at most five seconds.
        scheduledExecutorService.shutdown();
        try
        {
            scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            System.out.println("scheduledExecutorService.awaitTermination threw InterruptedException!");
        }
    }

    /**
     * The window spans are read once per call from the fields that ZoomIn and ZoomOut set before
     * calling CreateMandelbrot.
     */
    private void Fractalize ()
    {
        // Calc. old windows size.
        double y_max_min = mCur_max_y - mCur_min_y;
        double x_max_min = mCur_max_x - mCur_min_x;

        if (bPortraitMode)
        {
            int   y;
            int   x;

            double Rc;
            double Ic;

            // getAndIncrement gives each concurrent call a different start row 0..3, and the
            // stride keeps their row sets apart; with 300 rows the task starting at 2 draws 2, 6,
            // ..., 298.
            for (y = mStartLine.getAndIncrement(); y < mScrnHeight; y+=COUNT_THREADS)
            {
                // Row y maps to the real part, so row 0 is mCur_min_x and the last row lands one
                // step below mCur_max_x.
                Rc = mCur_min_x + ((x_max_min * y) / mScrnHeight);

                for (x = 0; x < mScrnWidth; x++)
                {
                    Ic = mCur_min_y + ((y_max_min * x) / mScrnWidth);

                    int color = Mandel (Rc, Ic);
                    // The modulo keeps any iteration count within the first mMaxColours palette
                    // entries.
                    mBmp.setPixel (x, y, mPalette[color % mMaxColours]);
                }
            }
        }
        else
        {
            int   x;
            int   y;

            double Rc;
            double Ic;

            // Here the outer index is the bitmap row, mapped to the imaginary part, and the inner
            // index is the column, mapped to the real part.
            for (y = mStartLine.getAndIncrement(); y < mScrnHeight; y+=COUNT_THREADS)
            {
                // Landscape reverses the portrait mapping: rows give the imaginary part and
                // columns the real part.
                Ic = mCur_min_y + ((y_max_min * y) / mScrnHeight);

                for (x = 0; x < mScrnWidth; x++)
                {
                    Rc = mCur_min_x + ((x_max_min * x) / mScrnWidth);

                    int color = Mandel (Rc, Ic);
                    mBmp.setPixel (x, y, mPalette[color % mMaxColours]);
                }
            }
        }
    }

    // mandelbrot set equation z(n+1) = z(n)^2 + C
    // where Rc is the real part and Ic the imaginary part of C
    private int Mandel(double Rc, double Ic)
    {
        double old_r  = 0.0;
        double old_i  = 0.0;

        double r2     = 0.0;
        double i2     = 0.0;

        // At most mMaxIters - 1 steps run; a point that never escapes returns that maximum, e.g.
        // 99 when mMaxIters is 100.
        int max = mMaxIters-1;

        for(int n=0; n < max; n++)
        {
            // old_i = 2 * old_r * old_i + Ic;
            old_i  = old_r * 2.0 * old_i + Ic;

            // old_r = r2 - i2 + Rc;
            old_r  = r2 - i2 + Rc;

            r2 = old_r * old_r;
            i2 = old_i * old_i;

            // Escapes once |z| reaches 2, returning the 0-based step: for C = 1 + 0i, step 0 gives
            // z = 1 and step 1 gives z = 2 with r2 = 4, so 1 is returned.
            if (r2+i2 >= 4.0)
            {
                return n;
            }
        }
        return max;
    }
}
