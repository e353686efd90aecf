/*
 * Draws a world in which every view direction has its own colour, renders it as an equirectangular
 * panorama or as a rotated equidistant fisheye shot, and checks images against it. panorama and
 * fisheye each turn a pixel centre into a direction and hand it to colour. assertShows and
 * assertFace can then predict any pixel by working out the colour of the direction it should show.
 * They compare each channel within 12 either way.
 */
package com.telveza.vrhouse.capture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Test drawings: a world whose colour tells the direction it is seen in (red, green and blue from
 * its right, up and front parts), panoramas and fisheye shots of it.
 */
class Panoramas {
    static int colour(double x, double y, double z) {
        // n is the vector's length divided by 120, so dividing a component by n gives 120 times
        // the unit component; each channel stays within 8..248 for any non-zero direction. For
        // example (0, 0, 5) gives n = 5/120 and rgb(128, 128, 248).
        double n = Math.sqrt(x * x + y * y + z * z) / 120;
        return Color.rgb((int) (128 + x / n), (int) (128 + y / n), (int) (128 + z / n));
    }

    static Bitmap panorama(int w, int h) {
        int[] px = new int[w * h];
        for (int v = 0; v < h; v++) {
            for (int u = 0; u < w; u++) {
                // Pixel centres (the + 0.5) map longitude from -π at the left edge to π at the
                // right, and latitude from π/2 at the top to -π/2 at the bottom. For example the
                // column just right of the middle gives lon = π/w, close to straight ahead (0, 0,
                // 1).
                double lon = (u + 0.5) * 2 * Math.PI / w - Math.PI, lat = Math.PI / 2 - (v + 0.5) * Math.PI / h;
                px[v * w + u] = colour(Math.cos(lat) * Math.sin(lon), Math.sin(lat), Math.cos(lat) * Math.cos(lon));
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The world through a 180° equidistant fisheye at (cx, cy) radius r, turned heading to the right and pitch up. */
    static Bitmap fisheye(int w, int h, int cx, int cy, int r, double heading, double pitch) {
        int[] px = new int[w * h];
        double ch = Math.cos(heading), sh = Math.sin(heading), cp = Math.cos(pitch), sp = Math.sin(pitch);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // dy is flipped so that up in the image is positive, and rho is the distance from
                // the lens centre.
                double dx = x + 0.5 - cx, dy = cy - y - 0.5, rho = Math.hypot(dx, dy);
                // Pixels outside the image circle keep 0, which is fully transparent black.
                if (rho > r) continue;
                // Equidistant: the angle off the axis t grows linearly from 0 at the centre to π/2
                // at radius r. s scales (dx, dy) to length sin t, and the check for rho == 0
                // avoids 0/0 at the exact centre.
                double t = rho / r * Math.PI / 2, s = rho == 0 ? 0 : Math.sin(t) / rho;
                double right = dx * s, up = dy * s, fwd = Math.cos(t);
                // The lens direction is first pitched about the right axis (up' = up·cp + fwd·sp,
                // fwd' = fwd·cp − up·sp) and then turned by heading about the vertical axis, which
                // mixes right and fwd' into x and z.
                px[y * w + x] = colour(right * ch - up * sh * sp + fwd * sh * cp, up * cp + fwd * sp,
                        -right * sh - up * ch * sp + fwd * ch * cp);
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Checks that pixel (u, v) of the image shows the world in direction (x, y, z). */
    static void assertShows(Bitmap image, int u, int v, double x, double y, double z) {
        int want = colour(x, y, z), got = image.getPixel(u, v);
        String at = "(" + u + ", " + v + ")";
        // The tolerance of 12 absorbs the int truncation in colour and the resampling done by the
        // code under test.
        assertEquals("red at " + at, Color.red(want), Color.red(got), 12);
        assertEquals("green at " + at, Color.green(want), Color.green(got), 12);
        assertEquals("blue at " + at, Color.blue(want), Color.blue(got), 12);
    }

    /** Checks a cube face ("u", "d", "l", "r", "f", "b", seen from inside) at its centre and two other points. */
    static void assertFace(Bitmap tile, String face) {
        int n = tile.getWidth();
        for (double[] p : new double[][]{{0, 0}, {0.5, -0.5}, {-0.6, 0.3}}) {
            double a = p[0], b = p[1];
            // Each face has its own mapping from (a, b) to a direction. b grows downward in the
            // tile, so on the four side faces it becomes −y. The last branch covers "b" and any
            // other name.
            double[] d = face.equals("u") ? new double[]{a, 1, b} : face.equals("d") ? new double[]{a, -1, -b}
                    : face.equals("l") ? new double[]{-1, -b, a} : face.equals("r") ? new double[]{1, -b, -a}
                    : face.equals("f") ? new double[]{a, -b, 1} : new double[]{-a, -b, -1};
            // a and b in [-1, 1] become pixel coordinates in [0, n]; for example (0.5, -0.5) on a
            // 100-pixel tile is pixel (75, 25).
            assertShows(tile, (int) ((a + 1) / 2 * n), (int) ((b + 1) / 2 * n), d[0], d[1], d[2]);
        }
    }
}
