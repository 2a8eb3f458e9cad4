/*
 * Stand-in for the device's native NV21-to-JPEG encoder behind android.graphics.YuvImage, which
 * Robolectric lacks (its compressToJpeg writes nothing and returns false): the NV21 rectangle
 * becomes RGB and is written with javax.imageio at the given quality. Registered for every test
 * and the start in src/test/resources/robolectric.properties.
 */
package com.quatavan.camera;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Robolectric shadow bound to YuvImage, so every YuvImage the app creates in a test gets this
 * compressToJpeg in place of the framework one.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    /**
     * The YuvImage being shadowed; its NV21 bytes, strides and height are read from it rather than
     * kept here.
     */
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int stride = real.getStrides()[0];
        // The VU plane starts right after stride × height luma bytes; for example, stride 640 and
        // height 480 put it at byte 307200.
        int frame = stride * real.getHeight();
        // Sized to the rectangle rather than the whole frame, so pixels are stored at offsets from
        // rect.left and rect.top.
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int l = (yuv[y * stride + x] & 0xff) - 16;
                // One chroma row serves two luma rows, and one VU pair serves two columns; for
                // example, x=5 and y=3 read the pair at frame + 1·stride + 4.
                int uv = frame + (y / 2) * stride + (x & ~1);
                // NV21 stores V before U, and both are centred by subtracting 128.
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                // Fixed-point BT.601 coefficients scaled by 256, with +128 rounding before the
                // shift; luma 235 with no chroma gives (298·219+128)>>8 = 255, which is white.
                int r = clamp((298 * l + 409 * v + 128) >> 8);
                int g = clamp((298 * l - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * l + 516 * u + 128) >> 8);
                image.setRGB(x - rect.left, y - rect.top, r << 16 | g << 8 | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Android's 0–100 quality maps onto ImageIO's 0.0–1.0 scale, so 90 becomes 0.9f.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            // A write failure is reported as false, in keeping with compressToJpeg's boolean
            // result.
            return false;
        } finally {
            writer.dispose();
        }
    }

    /**
     * Out-of-gamut YUV can push a channel below 0 or above 255, so each channel is pinned to a
     * byte before it is packed.
     */
    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }
}
