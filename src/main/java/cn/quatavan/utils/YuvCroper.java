package cn.quatavan.utils;

import android.graphics.RectF;

/**
 * Crops an NV21 frame (Y plane, then interleaved V/U at half resolution) to a rectangle given as
 * fractions of the frame: RectF(0.25, 0.25, 0.75, 0.75) of a 640x480 frame is x 160..480,
 * y 120..360. Edges are rounded down to even pixels so the chroma pairs stay aligned.
 */
public class YuvCroper {

    private final int width;
    private final int height;
    private final int left;
    private final int top;
    private final int cropWidth;
    private final int cropHeight;

    public YuvCroper(int width, int height, RectF rect) {
        this.width = width;
        this.height = height;
        int l = even(Math.max(0f, rect.left) * width);
        int t = even(Math.max(0f, rect.top) * height);
        int r = even(Math.min(1f, rect.right) * width);
        int b = even(Math.min(1f, rect.bottom) * height);
        this.left = l;
        this.top = t;
        this.cropWidth = Math.max(0, r - l);
        this.cropHeight = Math.max(0, b - t);
    }

    private static int even(float value) {
        return Math.round(value) & ~1;
    }

    /**
     * Returns the cropped NV21 frame (cropWidth * cropHeight * 3 / 2 bytes), or an empty array
     * when the rectangle is empty or the data is shorter than a width x height NV21 frame.
     */
    public byte[] crop(byte[] nv21) {
        int frameSize = width * height;
        if (cropWidth == 0 || cropHeight == 0 || nv21 == null || nv21.length < frameSize * 3 / 2) {
            return new byte[0];
        }
        int cropSize = cropWidth * cropHeight;
        byte[] out = new byte[cropSize * 3 / 2];
        for (int row = 0; row < cropHeight; row++) {
            System.arraycopy(nv21, (top + row) * width + left, out, row * cropWidth, cropWidth);
        }
        for (int row = 0; row < cropHeight / 2; row++) {
            System.arraycopy(nv21, frameSize + (top / 2 + row) * width + left, out,
                    cropSize + row * cropWidth, cropWidth);
        }
        return out;
    }
}
