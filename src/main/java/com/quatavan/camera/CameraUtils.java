package com.quatavan.camera;

/**
 * NV21 rotations: a width x height frame (Y plane, then interleaved V,U pairs at half resolution)
 * becomes a height x width frame.
 */
public class CameraUtils {

    /**
     * Rotates by 90 degrees clockwise: the bottom-left pixel becomes the top-left one.
     */
    public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        // Y plane: each output row is an input column read bottom to top
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i++] = data[y * imageWidth + x];
            }
        }
        // chroma plane: the same walk over the V,U pairs
        int uvStart = imageWidth * imageHeight;
        for (int x = 0; x < imageWidth; x += 2) {
            for (int y = imageHeight / 2 - 1; y >= 0; y--) {
                yuv[i++] = data[uvStart + y * imageWidth + x];
                yuv[i++] = data[uvStart + y * imageWidth + x + 1];
            }
        }
        return yuv;
    }

    /**
     * Rotates by 90 degrees counter-clockwise: the top-right pixel becomes the top-left one.
     */
    public static byte[] rotateYUV420DegreeCounter90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        // Y plane: each output row is an input column, rightmost first, read top to bottom
        for (int x = imageWidth - 1; x >= 0; x--) {
            for (int y = 0; y < imageHeight; y++) {
                yuv[i++] = data[y * imageWidth + x];
            }
        }
        // chroma plane: the same walk over the V,U pairs
        int uvStart = imageWidth * imageHeight;
        for (int x = imageWidth - 2; x >= 0; x -= 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                yuv[i++] = data[uvStart + y * imageWidth + x];
                yuv[i++] = data[uvStart + y * imageWidth + x + 1];
            }
        }
        return yuv;
    }
}
