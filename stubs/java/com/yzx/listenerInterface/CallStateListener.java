package com.yzx.listenerInterface;

import com.yzx.api.UCSCameraType;
import com.yzxtcp.data.UcsReason;

/**
 * Stand-in for the Yunzhixun VoIP SDK's call callbacks
 * (com.yzx.listenerInterface.CallStateListener): the call states, which UCSCall reports, and the
 * audio, camera and stream hooks of a call, which this stand-in never calls since it carries no
 * media.
 */
public interface CallStateListener {

    void onIncomingCall(String callId, String fromNum, String toNum, String fromName, String toName);

    void onDialFailed(String callId, UcsReason reason);

    void onConnecting(String callId);

    void onAlerting(String callId);

    void onAnswer(String callId);

    void onHangUp(String callId, UcsReason reason);

    void onNetWorkState(int state, String msg);

    void initPlayout(int sampleRate, int channels, int bitsPerSample);

    void initRecording(int sampleRate, int channels, int bitsPerSample);

    int readRecordingData(byte[] data, int len);

    int writePlayoutData(byte[] data, int len);

    void onRemoteCameraMode(UCSCameraType cameraType);

    void singlePass(int num);

    void onTransPreviewImg(String callId, byte[] imgData, int type);

    void onCameraCapture(String filePath);

    void onEncryptStream(byte[] video, byte[] audio, int featureType, int[] dataSize);

    void onDecryptStream(byte[] video, byte[] audio, int featureType, int[] dataSize);
}
