/*
 * Captures two profile face images during enrollment. When shown, it draws the default camera's
 * frames on a GL surface, cropped to a centred 320 by 320 square when cropping succeeds. After 3
 * seconds it saves a JPG into the image save directory every 2 seconds. A FaceEnrollImageValidator
 * registered for the profile-picture action checks images named by broadcasts. Accepted files fill
 * the left and then the right profile slot in FaceStore, and rejected files are deleted. Once both
 * slots are set, capture stops and the pager moves to the complete page a second later.
 */
package com.quatavan.ui.face;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quatavan.utils.YuvCroper;

import com.google.android.flexbox.FlexboxLayout;
import com.quatavan.R;
import com.quatavan.camera.Camera;
import com.quatavan.camera.CameraManager;
import com.quatavan.camera.FrameData;
import com.quatavan.camera.GLFrameRenderer;
import com.quatavan.camera.GLFrameSurface;
import com.quatavan.camera.VideoFrameListener;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.io.FileUtils;

public class FaceEnrollProfileFragment extends AbstractFaceFragment implements View.OnClickListener {

    public static final String LOG_TAG = "FaceEnrollProfileFragment";
    /**
     * Position of this page in the pager, as passed to onChangeFragment.
     */
    public static final int INDEX = 5;
    private View view;
    private FlexboxLayout upSpaceLayout;
    private RelativeLayout cameraLayout;
    private GLSurfaceView glSurfaceView;
    private GLFrameRenderer glRenderer;
    private Camera camera;
    /**
     * Kept separate from enrollHandler, so stopping capture does not cancel the pending switch to
     * the complete page.
     */
    private Handler uiHandler = new Handler();
    private TextView validStateTextView;
    private BroadcastReceiver verifyFaceImageReceiver;
    private Handler enrollHandler;
    /**
     * Reschedules itself every 2 seconds even with no camera, so capture starts once initCamera
     * has set one. Files are named by the current millisecond time under getImageSaveDir, the
     * directory FaceEnrollImageValidator requires of incoming names.
     */
    private Runnable enrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera == null) {
                enrollHandler.postDelayed(enrollRunnable, 2000);
                return;
            }
            LogUtil.d(LOG_TAG, "enroll take picture");
            camera.getCapture(
                QuatavanApplication.getInstance().getImageSaveDir() + File.separator + TimeUtil.currentTimeMillis() + ".JPG",
                3
            );
            enrollHandler.postDelayed(enrollRunnable, 2000);
        }
    };

    /**
     * Any earlier loop is cancelled first so repeated shows do not stack captures. The first
     * capture waits 3 seconds.
     */
    private void startEnrollHandler() {
        if (this.enrollHandler != null) {
            this.enrollHandler.removeCallbacks(this.enrollRunnable);
        }
        this.enrollHandler = new Handler();
        this.enrollHandler.postDelayed(this.enrollRunnable, 3000);
    }

    private void stopEnrollHandler() {
        if (this.enrollHandler != null) {
            this.enrollHandler.removeCallbacks(this.enrollRunnable);
        }
        this.enrollHandler = null;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FaceEnrollImageValidator.SuccessCallback successCallback = new FaceEnrollImageValidator.SuccessCallback() {
            @Override
            public void callback(Bundle bundle) {
                validStateTextView.setText(R.string.enroll_face_enroll_state_valid);
                validStateTextView.setVisibility(TextView.VISIBLE);
                // Slots fill in order, left first. A success when both are already set stores
                // nothing but still posts the page switch.
                if (FaceStore.getInstance().getFaceDataProfileFaceLeft() == null) {
                    FaceStore.getInstance().setFaceDataProfileFaceLeft(new File(bundle.getString("filename")));
                } else if (FaceStore.getInstance().getFaceDataProfileFaceRight() == null) {
                    FaceStore.getInstance().setFaceDataProfileFaceRight(new File(bundle.getString("filename")));
                }
                if (FaceStore.getInstance().getFaceDataProfileFaceLeft() != null &&
                    FaceStore.getInstance().getFaceDataProfileFaceRight() != null) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FaceEnrollProfileFragment.this.onChangeFragment(FaceEnrollCompleteFragment.INDEX);
                        }
                    }, 1000);
                    // Capture stops at once, while the page switch follows 1 second later on
                    // uiHandler.
                    stopEnrollHandler();
                }

            }
        };
        FaceEnrollImageValidator.FailCallback failCallback = new FaceEnrollImageValidator.FailCallback() {
            @Override
            public void callback(Bundle bundle) {
                // The rejected capture file is removed; deleteQuietly does not throw if deletion
                // fails.
                String filename = bundle.getString("filename", "");
                FileUtils.deleteQuietly(new File(filename));
                validStateTextView.setText(R.string.enroll_face_enroll_state_invalid);
                validStateTextView.setVisibility(TextView.VISIBLE);
            }
        };
        // Built without a state callback, so onReceive's progress message is skipped. It is
        // registered on the application context, which is where onDestroy unregisters it, so
        // broadcasts are still checked while the page is hidden.
        verifyFaceImageReceiver = new FaceEnrollImageValidator(successCallback, failCallback);
        QuatavanApplication.getInstance()
            .registerReceiver(
                verifyFaceImageReceiver,
                new IntentFilter(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_PROFILE_PICTURE_VALID_ACTION)
            );
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_enroll_face_profile, null);
        cameraLayout = view.findViewById(R.id.enroll_face_layout);
        upSpaceLayout = view.findViewById(R.id.fragment_enroll_up_space_layout);
        if (FaceStore.getInstance().isVertical()) {
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }
        validStateTextView = (TextView)view.findViewById(R.id.enroll_valid_state);
        // Alpha 80 of 255 makes the label's background translucent.
        validStateTextView.getBackground().setAlpha(80);
        validStateTextView.setVisibility(TextView.INVISIBLE);
        view.setOnClickListener(this);
        return view;
    }

    private void initCamera() {
        // Old views are cleared so each show holds a single fresh GL surface. The surface uses an
        // OpenGL ES 2 context and a fixed 480 by 480 pixel size.
        cameraLayout.removeAllViews();
        glSurfaceView = new GLFrameSurface(QuatavanApplication.getInstance().getApplicationContext());
        glSurfaceView.setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(null, glSurfaceView);
        glSurfaceView.setRenderer(glRenderer);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = 480;
        lp.height = 480;
        glSurfaceView.setLayoutParams(lp);
        cameraLayout.addView(glSurfaceView);
        LogUtil.d(LOG_TAG, "get camera from camera manager");
        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
        // An unavailable camera has this listener removed, is released and fetched again, and has
        // its preview started. If none comes back, the method returns with no listener attached
        // and enrollRunnable keeps waiting on a null camera.
        if (camera == null || !camera.isAvailable()) {
            LogUtil.d(LOG_TAG, "camera is unavailable, restart it");
            if (camera != null) {
                camera.removeVideoFrameListener(uiListener);
            }
            CameraManager.getInstance().releaseCamera(camera);
            camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
            if (camera == null) {
                LogUtil.d(LOG_TAG, "camera is still unavailable");
                return;
            }
            camera.startPreview();
        }
        LogUtil.d(LOG_TAG, "camera: " + camera);
        camera.addVideoFrameListener(uiListener);
        camera.setRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
    }

    /**
     * Detaches this fragment's frame listener and removes the preview surface; the camera is not
     * released here.
     */
    private void releaseCamera() {
        this.glSurfaceView = null;
        if (camera != null) {
            camera.removeVideoFrameListener(uiListener);
        }
        this.cameraLayout.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        QuatavanApplication.getInstance().unregisterReceiver(verifyFaceImageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.getId();
        super.onClick(v);
    }

    @Override
    public void onLeaveFragment() {
        stopEnrollHandler();
        releaseCamera();
    }

    @Override
    public void onShowFragment() {
        LogUtil.i(LOG_TAG, "FaceEnrollProfileFragment.onSHowFragment");
        initCamera();
        startEnrollHandler();
    }

    @Override
    public void onChangeFragment(int index) {
        if (this.viewPaper == null) {
            return;
        }
        this.viewPaper.setCurrentItem(index, false);
    }

    private UIListener uiListener = new UIListener();

    private class UIListener extends VideoFrameListener {

        @Override
        public void onFrame(Camera cam, FrameData frameData) {
            this.drawYuv(frameData);
        }

        private void drawYuv(FrameData frameData) {
            try {
                if (frameData != null) {
                    boolean isCroped = false;
                    byte[] data = new byte[0];
                    try {
                        // Crop bounds are fractions of the frame around a centred 320 square. For
                        // 640 by 480, the x padding is 160, giving 0.25 to 0.75. The y padding is
                        // 80, giving 0.1666666667 to 0.8333333333 at ten decimal places.
                        BigDecimal widthBigDecimal = new BigDecimal(frameData.getFrameWidth());
                        BigDecimal heightBigDecimal = new BigDecimal(frameData.getFrameHeight());
                        BigDecimal cropWidth = new BigDecimal(320);
                        BigDecimal cropHeight = new BigDecimal(320);
                        BigDecimal xPaddingWidthBigDecimal = widthBigDecimal.subtract(cropWidth).divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
                        BigDecimal xBegin = xPaddingWidthBigDecimal.divide(widthBigDecimal, 10, RoundingMode.HALF_UP);
                        BigDecimal xEnd = xPaddingWidthBigDecimal.add(cropWidth).divide(widthBigDecimal, 10, RoundingMode.HALF_UP);
                        BigDecimal yPaddingHeightBigDecimal = heightBigDecimal.subtract(cropHeight).divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
                        BigDecimal yBegin = yPaddingHeightBigDecimal.divide(heightBigDecimal, 10, RoundingMode.HALF_UP);
                        BigDecimal yEnd = yPaddingHeightBigDecimal.add(cropHeight).divide(heightBigDecimal, 10, RoundingMode.HALF_UP);
                        RectF rectF = new RectF(xBegin.floatValue(), yBegin.floatValue(), xEnd.floatValue(), yEnd.floatValue());
                        YuvCroper yuvCroper = new YuvCroper(frameData.getFrameWidth(), frameData.getFrameHeight(), rectF);
                        data = yuvCroper.crop(frameData.getData());
                        // An empty result or any exception while cropping leaves isCroped false,
                        // and the whole frame is drawn instead.
                        if (data.length != 0) {
                            isCroped = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    glRenderer.update(isCroped ? 320 : frameData.getFrameWidth(), isCroped ? 320 : frameData.getFrameHeight(), 320, 320);
                    if (!isCroped) {
                        data = frameData.getData();
                    }

                    // chromaLength is width times height, the Y plane size, and U and V each get a
                    // quarter of it. A cropped frame therefore uses 102400 Y bytes plus 25600
                    // bytes for each of U and V.
                    int chromaLength = isCroped ? 320 * 320 : (frameData.getFrameWidth() * frameData.getFrameHeight());
                    byte[] y = new byte[chromaLength];
                    byte[] u = new byte[chromaLength / 4];
                    byte[] v = new byte[chromaLength / 4];
                    System.arraycopy(data, 0, y, 0, y.length);
                    // split the interleaved VU plane into separate U and V planes
                    int j = 0;
                    // With a 320 square, V starts at byte 102400 and U at 102401, each then taking
                    // every second byte.
                    for (int i = 0; i < u.length; i++) {
                        v[i] = data[y.length + j];
                        u[i] = data[y.length + j + 1];
                        j = j + 2;
                    }
                    glRenderer.update(y, u, v);

                }
                // Holds the delivering thread for 20 ms after every frame, null frames included.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return;
        }
    }
}
