/*
 * Converts raw NV21 camera frames into JPEG files on disk. Each overload first compresses the
 * frame to an in-memory JPEG at quality 100, then decodes that into a Bitmap. It writes the Bitmap
 * to the target file at quality 80 and releases it through recycleBitmap. Both overloads log and
 * swallow any exception and still return the path they built, so a returned path does not prove
 * that a file was written.
 */
package cn.quatavan.utils;

import com.quatavan.util.LogUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理
 */

public class ImageUtil {
    public static final String TAG = "ImageUtil";

    public static String yuv21toBitmap(byte[] imageData, int width, int height, String saveFilePath){
        // The name is the directory plus a millisecond timestamp, so two calls into the same
        // directory within one millisecond produce the same name.
        String saveFileName = saveFilePath + File.separator + "face-frame-" + System.currentTimeMillis() + ".JPG";
        FileOutputStream fos = null;
        ByteArrayOutputStream stream = null;
        try {
            LogUtil.i(TAG, "save face frame: " + saveFileName);
            File saveFile = new File(saveFileName);
            fos = new FileOutputStream(saveFile);
            // Null strides let YuvImage derive row strides from the NV21 format and width, so
            // imageData must be a packed frame of exactly these dimensions.
            YuvImage yuvImage = new YuvImage(imageData, ImageFormat.NV21, width, height, null);
            stream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            Bitmap bmp= BitmapFactory.decodeByteArray(stream.toByteArray(), 0,
                    stream.toByteArray().length);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            // The finally block closes the stream again; a second close on a FileOutputStream has
            // no effect.
            fos.close();
            recycleBitmap(bmp);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        finally{
            try {
                if(fos != null){
                    fos.close();
                }
                if(stream != null){
                    stream.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return saveFileName;
    }

    public static String yuv21toBitmap(byte[] imageData, int width, int height, String saveFilePath, String saveFileName){
        // When saveFilePath is null the name is used as given; otherwise the two are joined with
        // the platform separator, e.g. "/sdcard/f" and "a.jpg" give "/sdcard/f/a.jpg".
        saveFileName = saveFilePath != null? saveFilePath + File.separator + saveFileName : saveFileName;
        FileOutputStream fos = null;
        ByteArrayOutputStream stream = null;
        try {
            LogUtil.i(TAG, "save face frame: " + saveFileName);
            File saveFile = new File(saveFileName);
            fos = new FileOutputStream(saveFile);
            YuvImage yuvImage = new YuvImage(imageData, ImageFormat.NV21, width, height, null);
            stream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            Bitmap bmp= BitmapFactory.decodeByteArray(stream.toByteArray(), 0,
                    stream.toByteArray().length);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            recycleBitmap(bmp);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        finally{
            try {
                if(fos != null){
                    fos.close();
                }
                if(stream != null){
                    stream.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return saveFileName;
    }

    /**
     * Callers reach this only after compress succeeded, so bm is non-null here; the isRecycled
     * check keeps a second recycle from running, and System.gc is only a hint.
     */
    private static void recycleBitmap(Bitmap bm) {
        if (!bm.isRecycled()) {
            bm.recycle();
            System.gc();
        }
    }
}
