/*
 * Checks a captured face image for enrollment when a broadcast names a file, and reports the
 * outcome through caller-supplied callbacks. onReceive drops any name outside the application's
 * image save directory. It then raises the verifying flag and runs the local check, verifyImage,
 * on an io thread. Only if that check passes does it upload the file through faceDetect, also on
 * an io thread. Both results come back on the main thread, where the flag is cleared and the
 * success or fail callback is called.
 */
package com.quatavan.ui.face;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.util.LogUtil;
import com.wf.wffrapp;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class FaceEnrollImageValidator extends BroadcastReceiver {

    public static final String LOG_TAG = "FaceEnrollImageValidator";

    /**
     * Set true once a broadcast passes the directory check. Every completion and error path in
     * onReceive clears it again. Rejected broadcasts leave it untouched.
     */
    private boolean isVerifying;

    public boolean isVerifying() {
        return isVerifying;
    }

    public void setVerifying(boolean verifying) {
        isVerifying = verifying;
    }

    /**
     * The success and fail callbacks are called without null checks. stateCallback is optional: it
     * only receives the progress message when set, and the two-argument constructor never sets it.
     */
    private SuccessCallback successCallback;
    private FailCallback failCallback;
    private StateCallback stateCallback;

    public interface SuccessCallback {
        void callback(Bundle bundle);
    }

    public interface FailCallback {
        void callback(Bundle bundle);
    }

    public interface StateCallback {
        void callback(Bundle bundle);
    }

    public FaceEnrollImageValidator(
        SuccessCallback successCallback,
        FailCallback failCallback
    ) {
        this.successCallback = successCallback;
        this.failCallback = failCallback;
    }

    public FaceEnrollImageValidator(
        SuccessCallback successCallback,
        FailCallback failCallback,
        StateCallback stateCallback
    ) {
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        this.stateCallback = stateCallback;
    }

    /**
     * Returns true only when the face helper is enabled, the file reads into a non-empty array and
     * the library's enroll check returns 0. A disabled helper, a read error, an empty file or any
     * other code gives false.
     */
    public boolean verifyImage(String filename) {

        LogUtil.d(LOG_TAG, "filename: " + filename);
        if(!WfFaceHelper.getInstance().isEnabled()) {
            return false;
        }
        byte[] byteArray = null;
        try {
            File file = new File(filename);
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            byteArray = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (byteArray != null && byteArray.length != 0) {
            // The library is initialised and switched to state 2 for this one JPEG buffer.
            // Afterwards it is set back to state 0, run once with empty input and released, and
            // frInitialized and currentState are zeroed. Each call therefore begins from an
            // uninitialised library and leaves it that way.
            WfFaceHelper.getInstance().init();
            wffrapp.SetEnrollQualityCheckFlag(1);
            wffrapp.setState(2);
            int res = wffrapp.verifyImageForEnrollFromJpegBuffer(byteArray);
            wffrapp.setState(0);
            wffrapp.startExecution(new byte[0], 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());
            wffrapp.Release();
            wffrapp.frInitialized = 0;
            wffrapp.currentState = 0;
            LogUtil.d(LOG_TAG, "verifyImageForEnrollFromJpegBuffer: " + res);
            if (res == 0) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns "" only for a successful, valid response whose result is not "NO" (any case), and
     * onReceive treats "" as success. A "NO" result returns the server's message, or a generic
     * failure message when that is empty, as does an unsuccessful or invalid response.
     */
    public String faceDetect(String filename, Integer type) {
        LogUtil.d(LOG_TAG, "face detect: " + filename);
        // The upload returns its response directly, which is why onReceive runs faceDetect on an
        // io thread. The account and record ids are read from FaceStore at call time.
        QuatavanApiResponse res = JlbControlApi.getInstance()
            .uploadFaceRecordImage(
            FaceStore.getInstance().getFaceDataAccountId(),
            FaceStore.getInstance().getFaceDataRecordId(),
            type,
            "face",
            new File(filename));
        String msg = "";
        if (res.isSuccess() && res.isValid()) {
            LogUtil.d(LOG_TAG, "res: " + res);
            JsonObject jsonObject = res.getDataJson();
            String result = "";
            // A missing or JSON-null result stays "", which is not "NO" and so counts as success.
            // For example, {"message":"x"} returns "", while {"result":"no","message":""} falls
            // through to the fixed failure text.
            if(jsonObject.has("result") && !jsonObject.get("result").isJsonNull()) {
                result = jsonObject.get("result").getAsString();
            }
            if(jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
                msg = jsonObject.get("message").getAsString();
            } else {
                msg = "";
            }
            if("NO".equalsIgnoreCase(result) && StringUtils.isNotEmpty(msg)) {
                return msg;
            }
            if(!"NO".equalsIgnoreCase(result)) {
                return "";
            }
        }
        return "人脸上传验证失败";
    }

    /**
     * Both paths are made canonical before comparing, so ".." segments are resolved first. With a
     * save dir of /data/img, "/data/img/../x.jpg" becomes "/data/x.jpg" and is rejected. The
     * appended separator also rejects "/data/imgs/a.jpg" and the directory itself. Null, empty or
     * unresolvable names give false.
     */
    private static boolean isInImageSaveDir(String filename) {
        if (StringUtils.isEmpty(filename)) {
            return false;
        }
        try {
            File base = new File(String.valueOf(QuatavanApplication.getInstance().getImageSaveDir())).getCanonicalFile();
            File file = new File(filename).getCanonicalFile();
            return file.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A rejected broadcast returns before the flag or any callback is touched, so the caller
        // hears nothing about it.
        if (!isInImageSaveDir(intent.getStringExtra("filename"))) {
            LogUtil.e(LOG_TAG, "filename outside image dir: " + intent.getStringExtra("filename"));
            return;
        }
        setVerifying(true);
        if (stateCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "正在进行采集验证");
            stateCallback.callback(bundle);
        }
        final String filename = intent.getStringExtra("filename");
        final Integer type = intent.getIntExtra("type", 0);
        // Both stages run on io threads because the first reads the file and drives the library
        // and the second uploads. observeOn brings each result back to the main thread before
        // callbacks run.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            boolean verifyResult = verifyImage(filename);
            emitter.onNext(verifyResult);
            emitter.onComplete();
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(res -> {
                Bundle bundle = new Bundle();
                bundle.putString("filename", filename);
                if(res) {
                    Observable.create((ObservableOnSubscribe<String>) emitter -> {
                        String res2 = faceDetect(filename, type);
                        emitter.onNext(res2);
                        emitter.onComplete();
                    })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(res2 -> {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("filename", filename);

                            // An empty string from faceDetect means accepted. Any other text is
                            // the reason and is passed on under "message".
                            if (StringUtils.isEmpty(res2)) {
                                this.setVerifying(false);
                                successCallback.callback(bundle2);
                            } else {
                                bundle2.putString("message", res2);
                                this.setVerifying(false);
                                failCallback.callback(bundle2);
                            }
                        }, throwable -> {
                            // Errors are logged and reported through the fail callback with the
                            // filename, and the flag is cleared.
                            this.setVerifying(false);
                            LogUtil.e(LOG_TAG, throwable.getMessage());
                            failCallback.callback(bundle);
                        });
                } else {
                    // A failed local check reaches the fail callback with only the filename and no
                    // message.
                    setVerifying(false);
                    failCallback.callback(bundle);
                }
            }, throwable -> {
                // An error in the first stage calls no callback; the flag is cleared and the error
                // is logged.
                this.setVerifying(false);
                LogUtil.e(LOG_TAG, throwable.getMessage());
            });
    }
}
