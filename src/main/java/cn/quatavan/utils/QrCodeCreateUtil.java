/*
 * Renders QR codes as ARGB Bitmaps using ZXing, with sizes given in dp and turned into pixels by
 * DensityUtils.dp2px. The logo overload encodes with UTF-8, a one-module quiet zone and high error
 * correction, then paints a scaled logo over a square at the centre. The plain overload encodes at
 * 250 dp with default hints and no logo. deleteWhite trims a BitMatrix to the enclosing rectangle
 * of its set bits.
 */
package cn.quatavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeCreateUtil {

    /**
     * 生成二维码，中间叠加logo
     */
    public static Bitmap createCode(Context context, String content, Bitmap overlap, float dpSize, float overlapMargin) throws WriterException {
        Matrix m = new Matrix();
        // The logo is scaled to a square 2*overlapMargin pixels on each side without keeping its
        // aspect ratio, e.g. a 100x50 logo with overlapMargin 40 becomes 80x80.
        float sx = (float) 2 * overlapMargin / overlap.getWidth();// 设置logo宽度缩放比
        float sy = (float) 2 * overlapMargin / overlap.getHeight(); // 设置logo高度缩放比
        m.setScale(sx, sy);// 设置宽度和高度缩放比例
        overlap = Bitmap.createBitmap(overlap, 0, 0, overlap.getWidth(), overlap.getHeight(), m, false); // 创建新的logo图片
        MultiFormatWriter writer = new MultiFormatWriter();
        String finalContent = content;
        Hashtable hst = new Hashtable();
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hst.put(EncodeHintType.MARGIN, 1); // 设置图片的白边
        hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 设置二维码容错性，越高的话图片中间logo可以遮挡的区域越大。
        BitMatrix bm = writer.encode(finalContent, BarcodeFormat.QR_CODE, DensityUtils.dp2px(context, dpSize), DensityUtils.dp2px(context, dpSize), hst);
        int width = bm.getWidth();
        int height = bm.getHeight();
        int halfW = width / 2;
        int halfH = height / 2;
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The strict comparisons pick pixels strictly inside the square; with halfW 200
                // and overlapMargin 40, x runs 161..239 and maps to logo columns 1..79, so logo
                // column and row 0 are never drawn.
                if (x > halfW - overlapMargin && x < halfW + overlapMargin && y > halfH - overlapMargin && y < halfH + overlapMargin) {
                    pixels[y * width + x] = overlap.getPixel((int) (x - halfW + overlapMargin), (int) (y - halfH + overlapMargin));
                } else {
                    // 此处可以修改二维码的颜色，可以分别制定二维码和背景的颜色；
                    pixels[y * width + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 生成二维码
     */
    public static Bitmap createCode(Context context, String content) throws WriterException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        String finalContent = content;
        // Without hints ZXing uses its default quiet zone and error correction; width and height
        // both come from 250 dp, so the bitmap is square.
        BitMatrix bitMatrix = multiFormatWriter.encode(finalContent, BarcodeFormat.QR_CODE, DensityUtils.dp2px(context, 250), DensityUtils.dp2px(context, 250));
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    // In ARGB_8888, 0xff000000 is opaque black and 0xffffffff is opaque white.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }

            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    //剪掉白边,减少二维码图片占用空间
    public static BitMatrix deleteWhite(BitMatrix matrix) {
        // rec holds {left, top, width, height} of the set bits; the matrix must contain at least
        // one set bit, since ZXing returns no rectangle for an all-clear matrix.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2];
        int resHeight = rec[3];

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Each bit is shifted by the rectangle's left and top offset, e.g. with rec
                // {12,12,200,200} source bit (12,12) lands at (0,0).
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }


}
