/*
 * Captures a face photo for enrollment by taking a camera picture every two seconds while its page
 * is shown, and leaves judging each picture to a FaceEnrollImageValidator broadcast receiver. The
 * receiver is registered in onCreate and unregistered in onDestroy, and it reports back through
 * three callbacks. On success the file is stored in FaceStore and the pager moves to page 3; on
 * failure the file is deleted and the reason is shown; state messages are shown as they arrive.
 * onShowFragment rebuilds a GL preview and reattaches to the default camera before starting the
 * capture loop, and onLeaveFragment stops the loop and detaches the preview. Each preview frame is
 * centre-cropped to 320 by 320, split into Y, U and V planes, and drawn by GLFrameRenderer.
 */
package com.quatavan.ui.face;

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
import org.apache.commons.lang3.StringUtils;

public class FaceEnrollGlassEnrollFragment extends AbstractFaceFragment implements View.OnClickListener {
    public static final String LOG_TAG = "FaceEnrollGlassEnrollFragment";
    private TextView validStateTextView;
    /**
     * Null whenever the capture loop is stopped, and replaced with a fresh handler on each start.
     */
    private Handler enrollHandler;
    /**
     * Used only for the delayed page change after a successful enrollment, so stopping
     * enrollHandler does not cancel that change.
     */
    private Handler uiHandler = new Handler();

    private FaceEnrollImageValidator verifyFaceImageReceiver;

    public static final int INDEX = 2;

    private View view;

    private FlexboxLayout upSpaceLayout;

    private RelativeLayout cameraLayout;

    private GLFrameRenderer glRenderer;
    private Camera camera;
    private GLSurfaceView glSurfaceView;

    private void startEnrollHandler() {
        // Clearing the old chain first keeps repeated shows from running two capture loops. The
        // first capture waits three seconds, and the runnable then repeats every two.
        if (enrollHandler != null) {
            enrollHandler.removeCallbacks(enrollRunnable);
        }

        enrollHandler = new Handler();
        enrollHandler.postDelayed(enrollRunnable, 3000);
    }

    private void stopEnrollHandler() {
        if (enrollHandler != null) {
            enrollHandler.removeCallbacks(enrollRunnable);
        }

        enrollHandler = null;
    }

    private Runnable enrollRunnable = new Runnable() {
        @Override
        public void run() {

            // With no camera (initCamera found none), the runnable keeps polling every two seconds
            // without capturing.
            if (camera == null) {
                enrollHandler.postDelayed(enrollRunnable, 2000);
                return;
            }

            // No new picture is taken while the validator is still checking one, so captures do
            // not pile up during a check.
            if (verifyFaceImageReceiver != null && verifyFaceImageReceiver.isVerifying()) {
                LogUtil.d(LOG_TAG, "verifying enroll image");
                enrollHandler.postDelayed(enrollRunnable, 2000);
                return;
            }

            LogUtil.d(LOG_TAG, "enroll take picture");
            // Each picture is saved to the application's image directory, named by the current
            // time in milliseconds with a .JPG extension. The callbacks below act on a file path
            // read from the bundle's filename key.
            camera.getCapture(QuatavanApplication.getInstance().getImageSaveDir() + File.separator +
                    TimeUtil.currentTimeMillis() + ".JPG", 1);

            // Schedules the next attempt. The chain ends only when stopEnrollHandler removes it,
            // either on success or on leaving the page.
            enrollHandler.postDelayed(enrollRunnable, 2000);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs when the receiver reports a valid picture. It shows the valid state, records the
        // file through setFaceDataFileWithGlass, and moves to page 3 after one second.
        FaceEnrollImageValidator.SuccessCallback successCallback = new FaceEnrollImageValidator.SuccessCallback() {
            @Override
            public void callback(final Bundle bundle) {
                validStateTextView.setText(R.string.enroll_face_enroll_state_valid);
                validStateTextView.setVisibility(View.VISIBLE);
                FaceStore.getInstance().setFaceDataFileWithGlass(new File(bundle.getString("filename")));

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onChangeFragment(FaceEnrollGlassOffFragment.INDEX);
                    }
                }, 1000);

                // Stopping the loop now, before the delayed page change, keeps further pictures
                // from being taken during that second.
                stopEnrollHandler();
            }
        };

        FaceEnrollImageValidator.FailCallback failCallback = new FaceEnrollImageValidator.FailCallback() {
            @Override
            public void callback(Bundle bundle) {
                // Missing keys default to empty strings. deleteQuietly below swallows any error,
                // so a missing or already removed file does not throw.
                String fileName = bundle.getString("filename", "");
                String message = bundle.getString("message", "");

                if (StringUtils.isNotBlank(fileName) && StringUtils.isNotEmpty(fileName)) {
                }

                FileUtils.deleteQuietly(new File(fileName));

                // An empty message falls back to the generic invalid text.
                if (StringUtils.isNotEmpty(message)) {
                    validStateTextView.setText(message);
                } else {
                    validStateTextView.setText(R.string.enroll_face_enroll_state_invalid);
                }
                validStateTextView.setVisibility(View.VISIBLE);
            }
        };

        FaceEnrollImageValidator.StateCallback stateCallback = new FaceEnrollImageValidator.StateCallback() {
            @Override
            public void callback(Bundle bundle) {
                String msg = bundle.getString("message");
                // Empty or missing progress messages are ignored, and the current text stays in
                // place.
                if (StringUtils.isNotEmpty(msg)) {
                    validStateTextView.setText(msg);
                    validStateTextView.setVisibility(View.VISIBLE);
                }
            }
        };

        verifyFaceImageReceiver = new FaceEnrollImageValidator(successCallback, failCallback, stateCallback);
        // Registered on the application context and paired with the unregister in onDestroy. It
        // listens only for the with-glass picture-valid action.
        QuatavanApplication.getInstance().registerReceiver(verifyFaceImageReceiver,
                new IntentFilter(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_GLASS_PICTURE_VALID_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_enroll_face_glass_enroll, null);
        upSpaceLayout = view.findViewById(R.id.fragment_enroll_up_space_layout);
        if (FaceStore.getInstance().isVertical()) {
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }

        cameraLayout = view.findViewById(R.id.enroll_face_layout);
        validStateTextView = (TextView) view.findViewById(R.id.enroll_valid_state);
        // Alpha 80 of 255 makes the status background mostly transparent. The label stays hidden
        // until a callback writes to it.
        validStateTextView.getBackground().setAlpha(80);
        validStateTextView.setVisibility(View.INVISIBLE);

        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Must match the registration in onCreate, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        QuatavanApplication.getInstance().unregisterReceiver(verifyFaceImageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }

        super.onClick(v);
    }

    @Override
    public void onLeaveFragment() {
        // Stops the capture loop and detaches the preview. No CameraManager release call is made
        // here.
        stopEnrollHandler();
        releaseCamera();
    }

    private void initCamera() {
        // Removing the old preview first leaves a single GLFrameSurface in the layout. OpenGL ES 2
        // is requested before the renderer is set, as GLSurfaceView requires.
        cameraLayout.removeAllViews();
        glSurfaceView = new GLFrameSurface(QuatavanApplication.getInstance().getApplicationContext());
        glSurfaceView.setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(null, glSurfaceView);
        glSurfaceView.setRenderer(glRenderer);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The preview view is fixed at 480 by 480 pixels, while drawYuv feeds the renderer 320 by
        // 320 images.
        layoutParams.width = 480;
        layoutParams.height = 480;
        glSurfaceView.setLayoutParams(layoutParams);

        cameraLayout.addView(glSurfaceView);

        LogUtil.d(LOG_TAG, "get camera from camera manager");
        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
        // A missing or unavailable camera is released and fetched again once, and preview is
        // started only on this retry path. If the second fetch also returns null, no frame
        // listener is attached and the capture loop keeps skipping.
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
        // Passes the display's Surface rotation constant (ROTATION_0 to ROTATION_270) to the
        // camera.
        camera.setRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
    }

    private void releaseCamera() {
        // The camera field is kept, so the next initCamera starts from the same reference.
        glSurfaceView = null;
        if (camera != null) {
            camera.removeVideoFrameListener(uiListener);
        }
        cameraLayout.removeAllViews();

    }

    @Override
    public void onShowFragment() {
        LogUtil.i(LOG_TAG, "FaceEnrollGlassConfirmFragment.onSHowFragment");

        // Releasing first keeps a repeated show from adding a second frame listener or a second
        // surface.
        releaseCamera();
        initCamera();

        startEnrollHandler();
    }

    @Override
    public void onChangeFragment(int index) {
        // Does nothing until the base class has set the pager, and switches pages without a scroll
        // animation.
        if (viewPaper == null) {
            return;
        }
        viewPaper.setCurrentItem(index, false);
    }

    /**
     * Receives each camera frame while attached and draws it into the GL preview.
     */
    private VideoFrameListener uiListener = new VideoFrameListener() {

        private void drawYuv(FrameData frameData) {

            try {
                if (frameData != null) {
                    // Empty until a crop succeeds, and an empty crop result counts as a failure.
                    byte[] cropData = new byte[0];
                    boolean isCrop = false;

                    boolean isCropSuccess = true;
                    try {
                        // The crop rectangle is given as fractions of the frame, centring the
                        // 320-pixel square by offsetting half the spare width and height. For a
                        // 640 by 480 frame: left 160/640 = 0.25, right 480/640 = 0.75, top 80/480
                        // ≈ 0.1666666667, bottom 400/480 ≈ 0.8333333333, each rounded half-up to
                        // ten places.
                        BigDecimal srcWidth = new BigDecimal(frameData.getFrameWidth());
                        BigDecimal srcHeight = new BigDecimal(frameData.getFrameHeight());
                        BigDecimal dstWidth = new BigDecimal(320);
                        BigDecimal dstHeight = new BigDecimal(320);
                        BigDecimal diffWidth = srcWidth.subtract(dstWidth);
                        BigDecimal offsetWith = diffWidth.divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
                        BigDecimal frameLeft = offsetWith.divide(srcWidth, 10, RoundingMode.HALF_UP);
                        BigDecimal frameRight = offsetWith.add(dstWidth).divide(srcWidth, 10, RoundingMode.HALF_UP);

                        BigDecimal diffHeight = srcHeight.subtract(dstHeight);
                        BigDecimal offsetHeight = diffHeight.divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
                        BigDecimal frameTop = offsetHeight.divide(srcHeight, 10, RoundingMode.HALF_UP);
                        BigDecimal frameBottom = offsetHeight.add(dstHeight).divide(srcHeight, 10, RoundingMode.HALF_UP);

                        YuvCroper croper = new
                                YuvCroper(frameData.getFrameWidth(),
                                frameData.getFrameHeight(),
                                new RectF(frameLeft.floatValue(), frameTop.floatValue(), frameRight.floatValue(), frameBottom.floatValue()));

                        cropData = croper.crop(frameData.getData());
                        isCropSuccess = cropData.length != 0;

                    } catch (Exception e) {
                        // Any crop error falls back to drawing the whole uncropped frame.
                        isCropSuccess = false;
                        e.printStackTrace();
                    }

                    isCrop = isCropSuccess;

                    int srcWidth = isCrop ? 320 : frameData.getFrameWidth();
                    int srcHeight = isCrop ? 320 : frameData.getFrameHeight();
                    int surfaceWidth = 320;
                    int surfaceHeight = 320;

                    // Gives the renderer the image size and a 320 by 320 target before the planes
                    // are handed over.
                    glRenderer.update(srcWidth, srcHeight, surfaceWidth, surfaceHeight);
                    byte[] yFrame;
                    byte[] uFrame;
                    byte[] vFrame;

                    byte[] sourceData = isCrop && isCropSuccess ? cropData : frameData.getData();
                    // Luma takes one byte per pixel, and each chroma plane a quarter of that. For
                    // a 320 by 320 crop, yLen is 102400, and U and V are 25600 bytes each.
                    int yLen = isCrop && isCropSuccess ? srcWidth * srcHeight : frameData.getFrameWidth() * frameData.getFrameHeight();

                    yFrame = new byte[yLen];
                    uFrame = new byte[yLen / 4];
                    vFrame = new byte[yLen / 4];

                    System.arraycopy(sourceData, 0, yFrame, 0, yLen);

                    // V and U samples are interleaved after the Y plane
                    int orgUVIndex = 0;
                    int i;
                    // Bytes alternate V then U after the Y plane, as in NV21, so pair i starts at
                    // yLen + 2i.
                    for (i = 0; i < (yLen / 4); i++, orgUVIndex += 2) {
                        vFrame[i] = sourceData[orgUVIndex + yLen];
                        uFrame[i] = sourceData[orgUVIndex + yLen + 1];
                    }

                    glRenderer.update(yFrame, uFrame, vFrame);
                }
                // Pauses the delivering thread for 20 ms after every frame, even a null one.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFrame(Camera camera, FrameData frameData) {
            drawYuv(frameData);
        }
    };
}
