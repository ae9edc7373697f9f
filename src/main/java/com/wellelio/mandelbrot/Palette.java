package com.wellelio.mandelbrot;

/**
 * Builds the non-grey colours of an RGB grid and then orders them by hue.
 */
class Palette
{
    // array of colours
    final int[] mPalette;

    // count max colours
    private final int mMaxColours;

    Palette(int maxColours)
    {
        mPalette = new int[maxColours];
        mMaxColours = maxColours;
    }

    /**
     * Returns the number of entries filled; the remaining entries stay 0. Each channel steps by
     * nSteps, an exact 256 is clamped to 255, and anything above 256 wraps to 0 and steps the next
     * channel. For example, with step 32, 224 becomes 256, which is clamped to 255, and the next
     * step, 287, wraps to 0.
     */
    int GenerateClassicPalette (int nSteps, boolean addGreys)
    {
        int r;
        int g;
        int b;
        int k;
        int count;

        r = g = b = count = 0;

        while (count < mMaxColours)
        {
            b += nSteps;
            if (b==256)
                b=255;

            if (b>256)
            {
                b=0;

                g += nSteps;
                if (g==256)
                    g=255;

                if (g>256)
                {
                    g=0;
                    b=0;

                    r += nSteps;
                    if (r==256)
                        r=255;

                    // All colour combinations used up.
                    if (r>256)
                        break;
                }
            }

            int pix = ((r << 16) | (g << 8) | b);
            // Greys are tested before alpha is added, which is why ColourIsGray compares against
            // 0xFFFFFF without alpha.
            if (!ColourIsGray(pix))
            {
                mPalette[count++] = pix;
            }
        }

        if (addGreys)
        {
            // 0x00404040
            if (count < mMaxColours)
                mPalette[count++] = (0xff404040);

            // 0x00808080
            if (count < mMaxColours)
                mPalette[count++] = (0xff808080);

            // 0x00C0C0C0
            if (count < mMaxColours)
                mPalette[count++] = (0xffc0c0c0);
        }

        // Add alpha to all the colours.
        for (k = 0; k < count ; k++)
        {
            mPalette[k] |= (0xff000000);
        }

        // Sorting happens after alpha is added, so the swapped entries are the final colours.
        SortPalette(count);

        return count;
    }

    private void SortPalette(int count)
    {
        Tuple[] palTuples = new Tuple[count];
        ColourSpaceConverter converter = new ColourSpaceConverter();

        // Create array of Tuples from palette for sorting
        for (int i=0; i<count; i++)
        {
            palTuples[i] = converter.rgb2hsv(new Tuple(mPalette[i]));
        }

        //quick sort the array of Tuples
        quicksort(palTuples, 0, count-1);
    }

    /**
     * Partitions on hue; exchange swaps mPalette in step with the tuples, so the palette itself
     * ends up ordered by hue. Colours with equal hue may end up in any order.
     */
    private void quicksort(Tuple[] a, int lo0, int hi0)
    {
        int lo = lo0;
        int hi = hi0;
        double pivot;

        // Pivot on the hue of the middle element
        pivot = a[lo + (hi - lo) / 2].h();

        /*
         * Partition the array by swapping elements around the pivot,
         * skipping array elements that are already in the right order
         */
        while (lo <= hi)
        {
            // Find the first element that is greater than or equal to
            // the pivot, starting from the left.
            while (a[lo].h() < pivot)
            {
                lo++;
            }

            // Find the first element that is less than or equal to the
            // pivot, starting from the right.
            while (a[hi].h() > pivot)
            {
                hi--;
            }

            // Swap the elements and advance the left and right bounds
            if (lo <= hi)
            {
                exchange(a, lo, hi);

                lo++;
                hi--;
            }
        }
        if (lo0 < hi)
        {
            // If the right index has not reached the left side of array
            // must now sort the left partition.
            quicksort(a, lo0, hi);
        }
        if (lo < hi0)
        {
            // If the left index has not reached the right side of array
            // must now sort the right partition.
            quicksort(a, lo, hi0);
        }
    }

    private void exchange(Tuple[] a, int lo, int hi)
    {
        Tuple tupT = a[lo];
        int intT = mPalette[lo];

        a[lo] = a[hi];
        mPalette[lo] = mPalette[hi];

        a[hi] = tupT;
        mPalette[hi] = intT;
    }

    // Test grey: black, white, or RGB components all equal
    private boolean ColourIsGray (int colour)
    {
        // Black and white would also pass the equal-component test; this only returns early.
        if ((colour == 0) || (colour == 0xFFFFFF)) return true;

        int Red   = (colour >> 16) & 0xFF;
        int Green = (colour >>  8) & 0xFF;
        int Blue  = (colour      ) & 0xFF;

        return ((Red == Green) && (Green == Blue));
    }
}
