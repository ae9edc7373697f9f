/*
 * Checks that GenerateClassicPalette fills mPalette with 720 opaque, distinct, non-grey colours in
 * non-decreasing hue, leaving the next slot 0. It also checks that ColourSpaceConverter.rgb2hsv
 * gives hue in degrees for colours with different largest channels.
 */
package com.wellelio.mandelbrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The classic palette and the hue that sorts it. */
public class PaletteTest
{
    @Test
    public void classicPaletteHas720OpaqueNonGreyColoursSortedByHue()
    {
        Palette palette = new Palette(6 * 2 * 64);
        // GenerateClassicPalette returns how many colours it wrote.
        assertEquals(720, palette.GenerateClassicPalette(32, false));

        ColourSpaceConverter converter = new ColourSpaceConverter();
        Set<Integer> distinct = new HashSet<>();
        double hue = 0.0;
        for (int i = 0; i < 720; i++)
        {
            int colour = palette.mPalette[i];
            assertEquals(0xFF, colour >>> 24);
            int r = (colour >> 16) & 0xFF;
            int g = (colour >> 8) & 0xFF;
            int b = colour & 0xFF;
            // Grey means all three channels are equal, so at least one pair must differ.
            assertTrue(r != g || g != b);
            assertTrue(distinct.add(colour));

            double next = converter.rgb2hsv(new Tuple(colour)).h();
            // Each hue is compared with the one before, starting from 0, and the message gives the
            // index and both hues.
            assertTrue(i + ": " + next + " < " + hue, next >= hue);
            hue = next;
        }
        // The array has 6*2*64 = 768 slots, and the one after the last written colour must still
        // be 0.
        assertEquals(0, palette.mPalette[720]);
    }

    @Test
    public void rgb2hsvGivesTheHueInDegrees()
    {
        ColourSpaceConverter converter = new ColourSpaceConverter();
        // Red, green and blue largest in turn, then red largest with more blue than green.
        int[] colours = {0xFFFF00, 0x00FFFF, 0x0000FF, 0xFF0080};
        // For 0xFF0080, red is largest and green is smallest, so the hue is 60 * (0 - 128) / 255,
        // which is negative and wraps to about 329.9 degrees.
        double[] hues = {60.0, 180.0, 240.0, 360.0 - 60.0 * 128 / 255};
        for (int i = 0; i < colours.length; i++)
            assertEquals(Integer.toHexString(colours[i]), hues[i], converter.rgb2hsv(new Tuple(colours[i])).h(), 1e-9);

        // A grey has no hue and no saturation.
        Tuple grey = converter.rgb2hsv(new Tuple(0x808080));
        assertEquals(0.0, grey.h(), 0.0);
        assertEquals(0.0, grey.g(), 0.0);
    }
}
