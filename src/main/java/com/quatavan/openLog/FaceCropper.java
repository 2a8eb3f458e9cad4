/*
 * Finds faces in a bitmap with Android's FaceDetector and cuts a box around each one, returning
 * them as MiniFace objects that carry the crop, its box corners and the source size. The input is
 * re-encoded as JPEG and decoded as RGB_565, then each detected face becomes one crop. Working
 * values live in static fields that every call to crop overwrites.
 */
package com.quatavan.openLog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.quatavan.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class FaceCropper {
	private static FaceDetector myFaceDetect;
	private static FaceDetector.Face[] myFace;
	private static FaceDetector.Face face;
	private static PointF myMidPoint;
	private static float myEyesDistance;
	private static float halfBoxWidth, halfBoxHeight;
	private static int width, height;
	private static int tx, ty, bx, by;
	private static ByteArrayOutputStream out;
	private static byte[] data;
	private static BitmapFactory.Options decodeOptions;

	public static List<MiniFace> crop(Bitmap b) {
		List<MiniFace> miniFaces = new ArrayList<MiniFace>();
		decodeOptions = new BitmapFactory.Options();
		// FaceDetector.findFaces only accepts RGB_565 bitmaps, so the picture is round-tripped
		// through JPEG at quality 100 to get that format.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		data = out.toByteArray();
		Bitmap bimgPic = BitmapFactory.decodeByteArray(data, 0, data.length,
				decodeOptions);

		try {
			out.flush();
			out.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		width = bimgPic.getWidth();
		height = bimgPic.getHeight();
		myFace = new FaceDetector.Face[10];
		// The detector reports at most 5 faces, so only the first 5 slots of the 10-entry array
		// can be filled; count says how many are valid.
		myFaceDetect = new FaceDetector(width, height, 5);
		int count;
		count = myFaceDetect.findFaces(bimgPic, myFace);
		// With no face found, the decoded copy is recycled and an empty list is returned.
		if (count <= 0) {
			bimgPic.recycle();
			return miniFaces;
		}
		for (int i = 0; i < count; i++) {
			face = myFace[i];
			myMidPoint = new PointF();
			face.getMidPoint(myMidPoint);
			myEyesDistance = face.eyesDistance();
			// Faces whose eyes are 20 pixels apart or less are skipped.
			if (myEyesDistance <= 20) {
				continue;
			}
			// The box reaches about 1.67 eye distances left and right and 2 up and down, clamped
			// to the image; for example, mid point (100, 120) and eye distance 30 give half sizes
			// 50 and 60, so tx 50, bx 150, ty 60, by 180.
			halfBoxWidth = myEyesDistance + myEyesDistance / 1.5F;
			halfBoxHeight = (myEyesDistance + myEyesDistance);

			if ((myMidPoint.x - halfBoxWidth) < 0) {
				tx = 0;
			} else {
				tx = (int) (myMidPoint.x - halfBoxWidth);
			}
			if ((myMidPoint.x + halfBoxWidth) > width) {
				bx = width;
			} else {
				bx = (int) (myMidPoint.x + halfBoxWidth);
			}

			if ((myMidPoint.y - halfBoxHeight) < 0) {
				ty = 0;
			} else {
				ty = (int) (myMidPoint.y - halfBoxHeight);
			}
			if ((myMidPoint.y + halfBoxHeight) > height) {
				by = height;
			} else {
				by = (int) (myMidPoint.y + halfBoxHeight);
			}
			LogUtil.i("LogService", "myEyesDistance: " + myEyesDistance);
			LogUtil.i("LogService", "tx: " + tx);
			LogUtil.i("LogService", "bx: " + bx);
			LogUtil.i("LogService", "ty: " + ty);
			LogUtil.i("LogService", "by: " + by);
			// A crop that throws is logged and skipped, and the remaining faces are still
			// processed.
			try {
				Bitmap cropBitmap = Bitmap.createBitmap(bimgPic, tx, ty, bx
						- tx, by - ty);
				// createBitmap can return the source itself when the box covers the whole image; a
				// copy is made so the recycle at the end does not destroy the crop.
				if (cropBitmap == bimgPic) {
					cropBitmap = bimgPic.copy(bimgPic.getConfig(), false);
				}
				MiniFace miniFace = new MiniFace(cropBitmap, tx, ty, bx, by,
						width, height);
				miniFace.setEyesDistance(myEyesDistance);
				miniFaces.add(miniFace);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		bimgPic.recycle();
		return miniFaces;
	}

}
