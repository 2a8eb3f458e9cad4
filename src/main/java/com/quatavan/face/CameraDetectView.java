/*
 * Draws face-detection overlays on a transparent view. Each face index gets a box built from four
 * parallel corner lists, mirrored according to rotation and frontRotation. The box colour depends
 * on enrollment mode, spoofing state read from wffrapp, and whether the face's confidence beats
 * the recognition threshold. Callers push data through the setters and then request a redraw.
 * onDraw reads every list with the same index, so the lists must be at least as long as
 * leftCornerValues. The static timing fields record the time from the first recognition draw to
 * the first drawn name, across all instances, until clearTime resets them.
 */
package com.quatavan.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.util.ArrayList;

public class CameraDetectView extends View {
	/**
	 * Per-face names and confidences, indexed in step with the corner lists. They stay null until
	 * setValuesArray runs and are only read in recognition mode.
	 */
	ArrayList<String> nameList;
	ArrayList<Float> confidenceValList;
	/**
	 * Corner coordinates in view pixels, one entry per face. The size of leftCornerValues drives
	 * the draw loop, so onDraw throws a NullPointerException if it runs before setRectValuesArray.
	 */
	ArrayList<Integer> leftCornerValues, topCornerValues, rightCornerValues, bottomCornerValues;
	boolean enroll;
	int angle;
	/**
	 * Only -90 and 90 get their own mirroring; any other value falls through to the frontRotation
	 * check.
	 */
	int rotation = 0;
	int frontRotation = 0;
	/**
	 * Shown after the "Enrolling: " or "Recognizing: " label by drawTime.
	 */
	int timeLeft = 0;

	/**
	 * These are static, so every instance shares one measurement. detectTime is the start
	 * timestamp and finalTime is the elapsed milliseconds until a name is first drawn.
	 */
	static long detectTime, finalTime;
	static boolean detectFinished, finalFinished;

	 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

	/**
	 * Must run between recognition sessions. Otherwise finalFinished stays true and finalTime
	 * stays nonzero, so the old scan time keeps being drawn and no new one is measured.
	 */
	public static void clearTime(){
		detectTime = 0;
		detectFinished = false;
		finalFinished = false;
		finalTime = 0;
	}

	public CameraDetectView(Context context) {
		super(context);
	}

	public CameraDetectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraDetectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// CLEAR mode wipes the previous frame's boxes instead of painting over them.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		paint.setStyle(Style.STROKE);
		paint.setTextSize(25.0f);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(0xFF30CD16);
		paint.setStrokeWidth(8);

		canvas.save();

		for (int i = 0; i < leftCornerValues.size(); i++) {
			paint.setStyle(Style.STROKE);
			if (enroll) {
				paint.setColor(0xFF1A8CFF);
				// With enrollment spoofing on, the box is red until GetSpoofingStatus reports 1,
				// then blue again.
				if (wffrapp.enrollSpoofing == 1) {
					paint.setColor(0xFFFF0000);
					if ( wffrapp.GetSpoofingStatus() == 1 ){
						paint.setColor(0xFF1A8CFF);
					}
				}
				drawGenericRectangle(paint, i, canvas);
				// drawTime runs once per face, so no faces means no status text, and several faces
				// redraw the same text in the same place.
				drawTime(canvas, paint);
			} else {

				// The start time is stamped only on the first recognition draw that has at least
				// one face. detectFinished keeps it from being re-stamped until clearTime.
				if ( detectTime == 0 && !detectFinished) {
					detectTime = TimeUtil.currentTimeMillis();
					detectFinished = true;
				}

				if (confidenceValList.get(i) > wffrapp.GetRecognitionThreshold()) {
					paint.setColor(0xFF30CD16);
					int canvasWidth = canvas.getWidth();

					int left = leftCornerValues.get(i);
					int right = rightCornerValues.get(i);
					int top = topCornerValues.get(i);
					int bottom = bottomCornerValues.get(i);
					// Vertical flip only. For example, with a canvas height of 800, top 100 and
					// bottom 300 become top 500 and bottom 700.
					if (rotation == -90) {
						top = canvas.getHeight() - bottomCornerValues.get(i);
						bottom = canvas.getHeight() - topCornerValues.get(i);
					}else {
						// Other than ±90, a front rotation of 90 flips both axes. A rotation of 90
						// flips only horizontally, as in drawGenericRectangle.
						if (rotation != 90) {
							if (frontRotation == 90) {
								left = canvas.getWidth() - rightCornerValues.get(i);
								right = canvas.getWidth() - leftCornerValues.get(i);
								top = canvas.getHeight() - bottomCornerValues.get(i);
								bottom = canvas.getHeight() - topCornerValues.get(i);

							}
						} else {
							left = canvas.getWidth() - rightCornerValues.get(i);
							right = canvas.getWidth() - leftCornerValues.get(i);
						}
					}

					paint.setStyle(Style.FILL);
					paint.setAlpha(30);
					// A translucent fill at alpha 30 of 255, under the opaque corner brackets
					// drawn next.
					canvas.drawRect(left + 0f, top + 0f, right + 0f, bottom + 0f, paint);

					paint.setStyle(Style.STROKE);
					paint.setAlpha(255);

					// Each bracket arm is canvasWidth / 9 in integer pixels. For example, a width
					// of 900 gives 100 px arms at every corner.
					canvas.drawLine(left, top, left + canvasWidth / 9, top, paint);
					canvas.drawLine(left, top, left, top + canvasWidth / 9, paint);

					canvas.drawLine(right - canvasWidth / 9, top, right, top, paint);
					canvas.drawLine(right, top, right, top + canvasWidth / 9, paint);

					canvas.drawLine(left, bottom, left + canvasWidth / 9, bottom, paint);
					canvas.drawLine(left, bottom - canvasWidth / 9, left, bottom, paint);

					canvas.drawLine(right - canvasWidth / 9, bottom, right, bottom, paint);
					canvas.drawLine(right, bottom - canvasWidth / 9, right, bottom, paint);

					paint.setStyle(Style.FILL);

					paint.setTextSize(getPX(12));
					// An empty name draws no label and does not stop the timer, so finalTime waits
					// for a face with a name.
					if (!nameList.get(i).equalsIgnoreCase("")) {
						canvas.drawText(nameList.get(i), (left + right) / 2, bottom + (75), paint);
						// Set at most once per session, on the first named face after detectTime
						// was stamped.
						if ( finalTime == 0 && detectFinished == true)
						{
							finalTime = TimeUtil.currentTimeMillis() - detectTime;
							System.out.println("final: " + finalTime + " :detect: " + detectTime);
							finalFinished = true;
						}
					}

					paint.setTextSize(getPX(7));
					if ( finalFinished ) {
						// Integer division truncates, so 2700 ms shows as 2 Sec.
						long scanTime = finalTime / 1000;
						System.out.println("long final: " + scanTime);

						// The header uses the current face's name, so with several recognized
						// faces the last one drawn sits on top at the same spot.
						canvas.drawText(nameList.get(i) + " : " + String.valueOf(scanTime) + " Sec.", getPX(30), getPX(22), paint);

					}

					drawTime(canvas, paint);
				} else {

					// Below threshold the box is red. It turns amber only when recognition
					// spoofing is on and GetSpoofingStatus returns 1.
					paint.setColor(0xFFFF0000);
					if (wffrapp.recognitionSpoofing == 1) {
						if (wffrapp.GetSpoofingStatus() == 1) {
							paint.setColor(0xFFECB41C);
						}
					}
					drawGenericRectangle(paint, i, canvas);
					drawTime(canvas, paint);
				}
			}
		}

		canvas.restore();
	}

	/**
	 * Converts dp to pixels using the display density and truncates. For example, 12 dp at density
	 * 2.0 gives 24 px.
	 */
	public int getPX(int dp) {

		int valuePX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

		return valuePX;

	}

	public void drawTime(Canvas canvas, Paint paint) {
		paint.setStyle(Style.FILL);
		paint.setTextSize(getPX(7));

		if (enroll) {
			canvas.drawText("Enrolling: " + timeLeft, getPX(30), getPX(15), paint);

			if (wffrapp.enrollSpoofing == 1) {
				// Maps sensitivity 0 to Hard, 1 to Medium and 2 to Easy; any other value gives an
				// empty label. These are the same numbers FaceDetectService.spoofingLevelMap
				// assigns.
				int Val = wffrapp.GetSpoofingSensitivity();
				String diff = "Easy";
				if ( Val == 0){
					diff = "Hard";
				} else if ( Val == 1 ){
					diff = "Medium";
				} else if ( Val == 2 ) {
					diff = "Easy";
				} else {
					diff = "";
				}
				// onDraw sets the paint's alignment to CENTER, so each x passed here is the centre
				// of its text, not its left edge.
				canvas.drawText("Spoofing: " + diff, canvas.getWidth() / 2, getPX(15), paint);
			}
		} else {
			canvas.drawText("Recognizing: " + timeLeft, getPX(30), getPX(15), paint);

			if (wffrapp.recognitionSpoofing == 1) {
				int Val = wffrapp.GetSpoofingSensitivity();
				System.out.println("Spoof Val: " + Val);
				String diff = "Easy";
				if ( Val == 0){
					diff = "Hard";
				} else if ( Val == 1 ){
					diff = "Medium";
				} else if ( Val == 2 ) {
					diff = "Easy";
				} else {
					diff = "";
				}
				canvas.drawText("Spoofing: " + diff, canvas.getWidth() / 2, getPX(15), paint);
			}
		}
	}

	/**
	 * Applies the same mirroring rules as the recognition branch of onDraw, but strokes a full
	 * rectangle using whatever colour and style the caller set.
	 */
	public void drawGenericRectangle(Paint paint, int iValue, Canvas canvas) {
		int left = leftCornerValues.get(iValue);
		int right = rightCornerValues.get(iValue);
		int top = topCornerValues.get(iValue);
		int bottom = bottomCornerValues.get(iValue);
		if (rotation == -90) {
			top = canvas.getHeight() - bottomCornerValues.get(iValue);
			bottom = canvas.getHeight() - topCornerValues.get(iValue);
		}else{
			if( rotation == 90 ) {
				left = canvas.getWidth() -  rightCornerValues.get(iValue);
				right = canvas.getWidth() -  leftCornerValues.get(iValue);
			}else{
				if (frontRotation == 90) {
					top = canvas.getHeight() - bottomCornerValues.get(iValue);
					bottom = canvas.getHeight() - topCornerValues.get(iValue);

					left = canvas.getWidth() - rightCornerValues.get(iValue);
					right = canvas.getWidth() - leftCornerValues.get(iValue);


				}
			}
		}
		canvas.drawRect(left, top, right, bottom, paint);
		if (!enroll) {
			paint.setStyle(Style.FILL);
			paint.setTextSize(30);

		}
	}

	/**
	 * Keeps the caller's list references rather than copying them, so later changes the caller
	 * makes to these lists show up on the next draw.
	 */
	public void setRectValuesArray(ArrayList<Integer> lv, ArrayList<Integer> tv, ArrayList<Integer> rv,
			ArrayList<Integer> bv) {
		leftCornerValues = lv;
		topCornerValues = tv;
		rightCornerValues = rv;
		bottomCornerValues = bv;
		Log.d("ValuesRect ",
				"leftList " + lv + " topList " + tv + " rightList " + rv + " bottomList " + bv);
	}

	public void setRotationValue(int rota) {
		rotation = rota;
	}

	public void isEnrolling(boolean value) {
		enroll = value;
	}

	public void setTimeLeft(int value) {
		timeLeft = value;
	}

	public void setFrontRotationValue(int value) {
		frontRotation = value;
	}

	/**
	 * Both lists must line up index for index with the corner lists set in setRectValuesArray.
	 */
	public void setValuesArray(ArrayList<String> sv, ArrayList<Float> tv) {
		nameList = sv;
		confidenceValList = tv;
	}
}
