/*
 * Stores three doubles shared by two views: an RGB colour read through r, g and b, and hue,
 * saturation and value set through seth, sets and setv.
 */
package com.wellelio.mandelbrot;

class Tuple {
    private double x;
    private double y;
    private double z;

    // Unpacks a 0xRRGGBB colour into components in the range [0, 1]
    Tuple(int rgb) {
        // For 0xFF8000, x = 255/255 = 1.0, y = 128/255 ≈ 0.502 and z = 0.0.
        x = ((rgb >> 16) & 0xff) / 255.0;
        y = ((rgb >> 8) & 0xff) / 255.0;
        z = (rgb & 0xff) / 255.0;
    }

    Tuple() {
        x = 0.0;
        y = 0.0;
        z = 0.0;
    }

    public double r() { return x;    }

    public double g() {
        return y;
    }

    public double b() {
        return z;
    }

    public double h() { return x; }

    public void seth(double x) { this.x = x; }

    public void sets(double y) {
        this.y = y;
    }

    public void setv(double z) {
        this.z = z;
    }

}
