/*
 * Keeps the state of one face enrollment in a single shared instance. It holds the captured images
 * and identifiers in a FaceData object, a few process flags, and the last enrollment status
 * reported by the server. The delegating setters fill FaceData, and upload() sends each image file
 * that exists, tagged with its type code. getRecordEnrollStatus() queries the server and stores
 * the returned status, clearing startGetEnrollStatus once the status is enrolled or failed.
 * reset() clears enrolling, finished, startGetEnrollStatus and the status and replaces FaceData,
 * while vertical and auto keep their values.
 */
package com.quatavan.ui.face;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.util.LogUtil;

import java.io.File;
import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

public class FaceStore {
    public static final String TAG = "FaceStore";
    /**
     * Created when the class loads and never reassigned here, so every getInstance() call returns
     * this same object.
     */
    private static FaceStore instance = new FaceStore();


    /**
     * Numeric codes sent as the image type in upload(). Glass is 1 and front is 2, so the values
     * do not follow declaration order.
     */
    public static final int ImageTypeNone = 0;
    public static final int ImageTypeFront = 2;
    public static final int ImageTypeGlass = 1;
    public static final int ImageTypeLeft = 3;
    public static final int ImageTypeRight = 4;

    /**
     * Compared case-insensitively by the isEnrollStatus methods. A status outside these three
     * strings makes all three checks false.
     */
    public static final String ENROLL_STATUS_PENDING = "0";
    public static final String ENROLL_STATUS_ENROLLED = "1";
    public static final String ENROLL_STATUS_FAILED = "2";

    private FaceData faceData;
    private boolean vertical;
    private boolean auto; // process is auto

    /**
     * Cleared only by reset() or by a successful status response reporting enrolled or failed.
     */
    private boolean startGetEnrollStatus = false;
    private String enrollStatus = ENROLL_STATUS_PENDING;
    private boolean isEnrolling;
    private boolean isFinished;

    private FaceStore() {
        // Calling reset() here guarantees faceData is non-null, which every face-data accessor
        // below depends on.
        this.reset();
    }

    public static synchronized FaceStore getInstance() {
        return instance;
    }


    public void reset() {
        this.setEnrolling(false);
        this.setFinished(false);
        this.setStartGetEnrollStatus(false);
        this.setEnrollStatus(ENROLL_STATUS_PENDING);
        // A fresh FaceData drops the record id, face code, account, house and all four image files
        // together.
        this.faceData = new FaceData();
    }

    public String getEnrollStatus() {
        return enrollStatus;
    }

    public void setEnrollStatus(String enrollStatus) {
        this.enrollStatus = enrollStatus;
    }

    public boolean isStartGetEnrollStatus() {
        return startGetEnrollStatus;
    }

    public void setStartGetEnrollStatus(boolean startGetEnrollStatus) {
        this.startGetEnrollStatus = startGetEnrollStatus;
    }

    public boolean isEnrolling() {
        return isEnrolling;
    }

    public void setEnrolling(boolean enrolling) {
        isEnrolling = enrolling;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    /**
     * These accessors all go through the current FaceData, so values set before reset() are no
     * longer returned after it.
     */
    public void setFaceDataRecordId(String recordId) {
        this.faceData.setRecordId(recordId);
    }

    public String getFaceDataRecordId() {
        return this.faceData.getRecordId();
    }

    public void setFaceDataCode(String newFaceCode) {
        this.faceData.setFaceCode(newFaceCode);
    }

    public String getFaceDataCode() {
        return this.faceData.getFaceCode();
    }

    public void setFaceDataUsername(String username) {
        this.faceData.setUsername(username);
    }

    public String getFaceDataUsername() {
        return this.faceData.getUsername();
    }

    public void setFaceDataAccountId(String accountId) {
        this.faceData.setAccountId(accountId);
    }


    public String getFaceDataAccountId() {
        return this.faceData.getAccountId();
    }


    public BigInteger getFaceDataHouseId() {
        return this.faceData.getHouseId();
    }

    public void setFaceDataHouseId(BigInteger houseId) {
        this.faceData.setHouseId(houseId);
    }


    public void setFaceDataFileWithGlass(File imageWihtGlassFile) {
        this.faceData.setImageWithGlass(imageWihtGlassFile);
    }

    public File getFaceDataFileWithGlass() {
        return this.faceData.getImageWithGlass();
    }

    public void setFaceDataFrontFace(File frontFaceFile) {
        this.faceData.setFrontFace(frontFaceFile);
    }

    public File getFaceDataFrontFace() {
        return this.faceData.getFrontFace();
    }


    public void setFaceDataProfileFaceLeft(File leftFile) {
        this.faceData.setProfileFaceLeft(leftFile);
    }

    public File getFaceDataProfileFaceLeft() {
        return this.faceData.getProfileFaceLeft();
    }


    public void setFaceDataProfileFaceRight(File rightFile) {
        this.faceData.setProfileFaceRight(rightFile);
    }

    public File getFaceDataProfileFaceRight() {
        return this.faceData.getProfileFaceRight();
    }


    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }


    /**
     * Sends up to four asynchronous requests, one for each image file that is non-null and exists
     * on disk. Each carries the account id, the face code, the matching image type constant and
     * the tag "face". The account id must be set first, since toString() is called on it. The
     * callbacks are empty, and the method returns false whatever is sent.
     */
    public boolean upload() {
        // A missing slot is skipped without notice. For example, with only the front and left
        // files on disk, two uploads go out with types 2 and 3.
        if (this.getFaceDataFileWithGlass() != null && this.getFaceDataFileWithGlass().exists()) {
            JlbControlApiService.getInstance().uploadFaceImageV2(this.getFaceDataAccountId().toString(), this.faceData.getFaceCode(), ImageTypeGlass, this.faceData.getImageWithGlass(), "face", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject jsonObject) {

                }

                @Override
                public void onFailure(String requestId, String errorCode, String errorMessage) {

                }
            });
        }
        if (this.getFaceDataFrontFace() != null && this.getFaceDataFrontFace().exists()) {
            JlbControlApiService.getInstance().uploadFaceImageV2(this.getFaceDataAccountId().toString(), this.faceData.getFaceCode(), ImageTypeFront, this.faceData.getFrontFace(), "face", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject jsonObject) {

                }

                @Override
                public void onFailure(String requestId, String errorCode, String errorMessage) {

                }
            });
        }
        if (this.getFaceDataProfileFaceLeft() != null && this.getFaceDataProfileFaceLeft().exists()) {
            JlbControlApiService.getInstance().uploadFaceImageV2(this.getFaceDataAccountId().toString(), this.faceData.getFaceCode(), ImageTypeLeft, this.faceData.getProfileFaceLeft(), "face", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject jsonObject) {

                }

                @Override
                public void onFailure(String requestId, String errorCode, String errorMessage) {

                }
            });
        }
        if (this.getFaceDataProfileFaceRight() != null && this.getFaceDataProfileFaceRight().exists()) {
            JlbControlApiService.getInstance().uploadFaceImageV2(this.getFaceDataAccountId().toString(), this.faceData.getFaceCode(), ImageTypeRight, this.faceData.getProfileFaceRight(), "face", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject jsonObject) {

                }

                @Override
                public void onFailure(String requestId, String errorCode, String errorMessage) {

                }
            });
        }
        return false;
    }


    public void getRecordEnrollStatus() {
        // Needs a non-blank record id and an account id other than "0"; otherwise it only logs and
        // returns. The request uses the singleton's record id, which is this same object's.
        if (StringUtils.isEmpty(this.getFaceDataRecordId()) || StringUtils.isBlank(this.getFaceDataRecordId()) || "0".equalsIgnoreCase(this.getFaceDataAccountId())) {
            LogUtil.i(TAG, "getRecordEnrollStatus failed: recordId is empty");
            return;
        }
        JlbControlApiService.getInstance().getFaceRecordEnrollStatus(FaceStore.getInstance().getFaceDataRecordId(), new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                LogUtil.i(TAG, "get face record enroll status: " + jsonObject);
                // A missing or JSON-null result becomes "", so only a present "OK" in any letter
                // case continues. Any other result leaves the stored status unchanged.
                String result = jsonObject.has("result") && !jsonObject.get("result").isJsonNull() ? jsonObject.get("result").getAsString() : "";
                if ("OK".equalsIgnoreCase(result)) {
                    LogUtil.i(TAG, "enroll result is OK");
                    // enroll result
                    JsonObject enrollStatus = jsonObject.has("enrollStatus") && !jsonObject.get("enrollStatus").isJsonNull() ? jsonObject.get("enrollStatus").getAsJsonObject() : new JsonObject();
                    if (enrollStatus != null && !enrollStatus.isJsonNull()) {
                        // Example: {"result":"ok","enrollStatus":{"status":"2"}} stores "2",
                        // isEnrollStatusFailed() becomes true and the polling flag is cleared.
                        // Status "0" stores pending and leaves the flag as it was.
                        String statusString = enrollStatus.has("status") && !enrollStatus.get("status").isJsonNull() ? enrollStatus.get("status").getAsString() : ENROLL_STATUS_PENDING;
                        LogUtil.i(TAG, "enroll status: " + statusString);
                        FaceStore.getInstance().setEnrollStatus(statusString);
                        if (FaceStore.getInstance().isEnrollStatusEnrolled() || FaceStore.getInstance().isEnrollStatusFailed()) {
                            LogUtil.i(TAG, "stop get enroll status");
                            FaceStore.getInstance().setStartGetEnrollStatus(false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String requestId, String responseCode, String responseMessage) {
            }
        });
    }

    /**
     * A null status matches none of these checks, because equalsIgnoreCase(null) returns false.
     */
    public boolean isEnrollStatusPending() {
        return ENROLL_STATUS_PENDING.equalsIgnoreCase(this.getEnrollStatus());
    }


    public boolean isEnrollStatusEnrolled() {
        return ENROLL_STATUS_ENROLLED.equalsIgnoreCase(this.getEnrollStatus());
    }

    public boolean isEnrollStatusFailed() {
        return ENROLL_STATUS_FAILED.equalsIgnoreCase(this.getEnrollStatus());
    }
}
