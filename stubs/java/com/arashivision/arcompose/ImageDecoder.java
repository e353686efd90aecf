// Stand-in for the camera maker's SDK: ImageDecoder, the video frame decoder (no decoder here: a black frame of the asked size).
package com.arashivision.arcompose;

public class ImageDecoder {
    public static RawImg decode(byte[] data, int offset, int length, String codec, int width, int height, int flags) {
        RawImg img = new RawImg();
        img.width = width;
        img.height = height;
        img.data = new byte[width * height * 4];
        return img;
    }

    public static class RawImg {
        public int width;
        public int height;
        public byte[] data;
    }
}
