/*
 * Converts an RGB tuple to HSV, which Palette uses to order its colours by hue: value is the
 * largest component, saturation the spread divided by that maximum, and hue an angle in degrees
 * from 0 up to 360.
 */
package com.wellelio.mandelbrot;

class ColourSpaceConverter
{
    Tuple rgb2hsv(Tuple in)
    {
        double min;
        double max;
        double delta;

        Tuple out = new Tuple();

        if (in.r() < in.g())
        {
            min = in.r();
        }
        else
        {
            min = in.g();
        }

        if (min >= in.b())
        {
            min = in.b();
        }

        if (in.r() > in.g())
        {
            max = in.r();
        }
        else
        {
            max = in.g();
        }

        if (max <= in.b())
        {
            max = in.b();
        }

        out.setv(max); // v

        delta = max - min;

        // With near-equal components, s and h are left as the new Tuple holds them.
        if (delta < 1.0e-05)
        {
            // r = g = b: s = 0, h is undefined
            return out;
        }

        if( max > 0.0 )
        {
            out.sets(delta / max); // s

            if( in.r() >= max )
                out.seth((in.g() - in.b()) / delta);        // between yellow & magenta
            else if ( in.g() >= max )
                out.seth(2.0 + (in.b() - in.r()) / delta);  // between cyan & yellow
            else
                out.seth(4.0 + (in.r() - in.g()) / delta);  // between magenta & cyan

            out.seth(out.h() * 60.0);                              // degrees

            // A negative sector is wrapped: r = 1, g = 0, b = 0.5 gives (0 - 0.5) / 1 = -0.5,
            // times 60 = -30, then 330.
            if( out.h() < 0.0 )
                out.seth(out.h() + 360.0);
        }

        return out;
    }
}
