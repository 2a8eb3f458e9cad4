/*
 * Shows a live camera preview, cropped to its central 320x320 region, on an OpenGL surface, and
 * keeps taking photos for face enrolment while the page is visible. onShowFragment builds the
 * surface, attaches uiListener to the camera and starts enrollRunnable 3 s later; onLeaveFragment
 * detaches the listener and stops the loop. A FaceEnrollImageValidator receiver, registered from
 * onCreate to onDestroy, reports on each capture. Its success callback stores the file in
 * FaceStore and raises the start-get-enroll-status flag, which switches enrollRunnable from taking
 * pictures to only polling. Once FaceStore reports enrolled, the page jumps to
 * FaceEnrollCompleteFragment.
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

public class FaceEnrollFrontalFragment extends AbstractFaceFragment implements View.OnClickListener {
    public static final int INDEX = 4;
    public static final String LOG_TAG = "FaceEnrollFrontalFragment";
    //界面
    private View view;
    private FlexboxLayout upSpaceLayout;
    private RelativeLayout cameraLayout;
    private GLSurfaceView glSurfaceView;
    private TextView validStateTextView;
    //对象
    private Camera camera;
    private GLFrameRenderer glRenderer;
    private Handler uiHandler = new Handler();  //用于发布任务到ui线程
    /**
     * Created on each show and nulled on stop. enrollRunnable reposts through this field, so it
     * must be non-null whenever the runnable runs.
     */
    private Handler enrollHandler;
    //人脸图像验证接收器
    private FaceEnrollImageValidator verifyFaceImageReceiver;
    //Runable
    private Runnable enrollRunnable = new Runnable() {
        @Override
        public void run() {
            // If initCamera found no camera, nothing can be captured, so the check is retried
            // every 2 s.
            if (camera == null) {
                enrollHandler.postDelayed(enrollRunnable, 2000);
                return;
            }

            // No new picture is taken while the receiver reports that one is still being
            // validated.
            if (null != verifyFaceImageReceiver && verifyFaceImageReceiver.isVerifying()) {
                //有图像在验证中
                LogUtil.d(LOG_TAG, "verifying enroll image");
                enrollHandler.postDelayed(enrollRunnable, 2000);
                return;
            }

            if (FaceStore.getInstance().isEnrollStatusEnrolled()) {
                LogUtil.i(LOG_TAG, "isEnrollStatusEnrolled");
                //已录入人脸
                stopEnrollHandler();
                // stopEnrollHandler just nulled enrollHandler, so this branch must return; a
                // further postDelayed here would call a null handler.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The page switch is posted to the UI handler 100 ms later instead of
                        // running inline.
                        onChangeFragment(FaceEnrollCompleteFragment.INDEX);
                    }
                }, 100);
                return;
            } else if (FaceStore.getInstance().isEnrollStatusFailed()) {
                // A failure only shows a message and falls through, so the loop goes on and,
                // unless status polling is active, takes a new picture.
                LogUtil.i(LOG_TAG, "isEnrollStatusFailed");
                //人脸录入失败
                validStateTextView.setText("录入失败, 请重试");
                validStateTextView.setVisibility(View.VISIBLE);
            }

            // This flag is raised by the success callback after an image passes validation; from
            // then on the loop polls FaceStore every 1 s without capturing.
            if(FaceStore.getInstance().isStartGetEnrollStatus()) {
                LogUtil.i(LOG_TAG, "isStartGetEnrollStatus");
                //已经抓拍完成，只需要获取人脸录入状态
                enrollHandler.postDelayed(enrollRunnable, 1000);
                return;
            }

            LogUtil.d(LOG_TAG, "enroll take picture");
            // The file is named after the current millisecond count, so captures at least 2 s
            // apart get different names.
            String imagePath = QuatavanApplication.getInstance().getImageSaveDir() + File.separator + TimeUtil.currentTimeMillis() + ".JPG";
            camera.getCapture(imagePath, 2);
            enrollHandler.postDelayed(enrollRunnable, 2000);
        }
    };
    //摄像头捕获到帧数据的回调方法
    private VideoFrameListener uiListener = new VideoFrameListener() {

        // Draws one frame, then sleeps 20 ms on the thread that delivered it, even when frameData
        // is null. This limits how often the listener returns.
        private void drawYuv(FrameData frameData) {
            try {
                if (null != frameData) {
                    byte[] crop_data = new byte[0];
                    boolean isCropped = false;
                    try {
                        BigDecimal frameWidth = new BigDecimal(frameData.getFrameWidth());
                        BigDecimal frameHeight = new BigDecimal(frameData.getFrameHeight());
                        BigDecimal cropWidth = new BigDecimal(320);
                        BigDecimal cropHeight = new BigDecimal(320);

                        // Centres a 320x320 window and turns it into fractions of the frame. For
                        // 640x480, left = (640-320)/2 = 160 and right = 480, giving 0.25 and 0.75;
                        // top = 80 and bottom = 400 give about 0.1667 and 0.8333.
                        BigDecimal cropLeft = frameWidth.subtract(cropWidth).divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
                        BigDecimal cropRight = cropLeft.add(cropWidth);
                        float left = cropLeft.divide(frameWidth, 10, RoundingMode.HALF_UP).floatValue();
                        float right = cropRight.divide(frameWidth, 10, RoundingMode.HALF_UP).floatValue();

                        BigDecimal cropTop = frameHeight.subtract(cropHeight).divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
                        BigDecimal cropBottom = cropTop.add(cropHeight);
                        float top = cropTop.divide(frameHeight, 10, RoundingMode.HALF_UP).floatValue();
                        float bottom = cropBottom.divide(frameHeight, 10, RoundingMode.HALF_UP).floatValue();

                        float[] box = new float[]{left, top, right, bottom}; //x1,y1是左上角，x2，y2是右下角
                        YuvCroper croper = new YuvCroper(frameData.getFrameWidth(), frameData.getFrameHeight(), new RectF(box[0], box[1], box[2], box[3]));
                        crop_data = croper.crop(frameData.getData());
                        // An empty result or any exception leaves isCropped false, and the full
                        // frame is drawn instead.
                        if (crop_data.length != 0) {
                            isCropped = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int actualFrameWidth = isCropped ? 320 : frameData.getFrameWidth();
                    int actualFrameHeight = isCropped ? 320 : frameData.getFrameHeight();
                    glRenderer.update(actualFrameWidth, actualFrameHeight, 320, 320);
                    byte[] rawData = isCropped ? crop_data : frameData.getData();
                    int yuvSize = isCropped ? (320 * 320) : (frameData.getFrameWidth() * frameData.getFrameHeight());

                    // The first yuvSize bytes are taken as the Y plane, and the bytes after it are
                    // read as interleaved V,U pairs (NV21 order), with each chroma plane a quarter
                    // of Y. For 320x320 that is 102400 Y bytes and 25600 each of U and V, so
                    // rawData must hold at least 153600 bytes.
                    byte[] y = new byte[yuvSize];
                    byte[] u = new byte[yuvSize/4];
                    byte[] v = new byte[yuvSize/4];
                    System.arraycopy(rawData, 0, y, 0, yuvSize);
                    for (int i = 0; i < yuvSize / 4; i++) {
                        v[i] = rawData[yuvSize + i * 2];
                        u[i] = rawData[yuvSize + i * 2 + 1];
                    }

                    glRenderer.update(y, u, v);
                }

                //更新完数据后睡眠20ms再进行下一次update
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

    private void startEnrollHandler() {
        if (enrollHandler != null) {
            enrollHandler.removeCallbacks(enrollRunnable);
        }
        enrollHandler = new Handler();
        // The first attempt waits 3 s after the page is shown; the runnable sets its own later
        // delays.
        enrollHandler.postDelayed(enrollRunnable, 3000);
    }

    private void stopEnrollHandler() {
        if (enrollHandler != null) {
            enrollHandler.removeCallbacks(enrollRunnable);
        }
        // startEnrollHandler always builds a new Handler, so no stopped one is reused.
        enrollHandler = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FaceEnrollImageValidator.SuccessCallback successCallback = new FaceEnrollImageValidator.SuccessCallback() {
            @Override
            public void callback(Bundle bundle) {
                validStateTextView.setText(R.string.enroll_face_enroll_state_enrolling);
                validStateTextView.setVisibility(View.VISIBLE);
                String filePath = bundle.getString("filename");
                // Storing the frontal image and raising the status flag switches enrollRunnable to
                // polling only.
                FaceStore.getInstance().setFaceDataFrontFace(new File(filePath));
                FaceStore.getInstance().setStartGetEnrollStatus(true);
            }
        };
        FaceEnrollImageValidator.FailCallback failCallback = new FaceEnrollImageValidator.FailCallback() {
            @Override
            public void callback(Bundle bundle) {
                String filePath = bundle.getString("filename", "");
                String message = bundle.getString("message", "");
                // Rejected captures are deleted from disk; deleteQuietly does not throw, even for
                // an empty or missing path.
                FileUtils.deleteQuietly(new File(filePath));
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
                String message = bundle.getString("message");
                if (StringUtils.isNotEmpty(message)) {
                    validStateTextView.setText(message);
                    validStateTextView.setVisibility(View.VISIBLE);
                }
            }
        };
        verifyFaceImageReceiver = new FaceEnrollImageValidator(successCallback, failCallback, stateCallback);
        // Registered on the application context for the fragment's whole life, not only while the
        // page is shown, and unregistered in onDestroy.
        QuatavanApplication.getInstance().registerReceiver(verifyFaceImageReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_FRONT_PICTURE_VALID_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_enroll_face_frontal, null);
        upSpaceLayout = (FlexboxLayout) view.findViewById(R.id.fragment_enroll_up_space_layout);
        if(FaceStore.getInstance().isVertical()) {
            upSpaceLayout.setVisibility(View.INVISIBLE);
        }

        cameraLayout = (RelativeLayout) view.findViewById(R.id.enroll_face_layout);
        validStateTextView = (TextView) view.findViewById(R.id.enroll_valid_state);
        // Drawable alpha runs from 0 to 255, so 80 makes the label background about 31% opaque.
        validStateTextView.getBackground().setAlpha(80);
        // Stays hidden until a validator callback or the failure branch sets a message.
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
        QuatavanApplication.getInstance().unregisterReceiver(verifyFaceImageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        super.onClick(v);
    }

    private void initCamera() {
        // Clears any surface left from an earlier show before adding a new one.
        cameraLayout.removeAllViews();

        glSurfaceView = new GLFrameSurface(QuatavanApplication.getInstance().getApplicationContext());
        // Requests an OpenGL ES 2.0 context, which GLSurfaceView requires before setRenderer is
        // called.
        glSurfaceView.setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(null, glSurfaceView);
        glSurfaceView.setRenderer(glRenderer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = 480;
        params.height = 480;
        glSurfaceView.setLayoutParams(params);
        cameraLayout.addView(glSurfaceView);

        LogUtil.d(LOG_TAG, "get camera from camera manager");
        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
        // An unusable camera is detached, released and fetched again, and only this path calls
        // startPreview. If the second fetch returns null, camera stays null, no listener is added
        // and enrollRunnable keeps retrying every 2 s.
        if (null == camera || !camera.isAvailable()) {
            LogUtil.d(LOG_TAG, "camera is unavailable, restart it");
            if (null != camera) {
                camera.removeVideoFrameListener(uiListener);
            }
            CameraManager.getInstance().releaseCamera(camera);
            camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
            if (null == camera) {
                LogUtil.d(LOG_TAG, "no camera available");
                return;
            }
            camera.startPreview();
        }
        LogUtil.d(LOG_TAG, "camera: " + camera);

        camera.addVideoFrameListener(uiListener);

        camera.setRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
    }

    private void releaseCamera() {
        // Only detaches the preview; the camera stays in the field and is not handed back to
        // CameraManager.
        glSurfaceView = null;

        if (null != camera) {
            camera.removeVideoFrameListener(uiListener);
        }
        cameraLayout.removeAllViews();
    }

    @Override
    public void onLeaveFragment() {
        releaseCamera();
        stopEnrollHandler();
    }

    @Override
    public void onShowFragment() {
        LogUtil.i(LOG_TAG, "FaceEnrollFrontalFragment.onSHowFragment");
        initCamera();
        startEnrollHandler();
    }

    @Override
    public void onChangeFragment(int index) {
        if (viewPaper == null) {
            return;
        }

        viewPaper.setCurrentItem(index, false);
    }
}
