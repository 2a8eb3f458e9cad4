package com.yzx.api;

/**
 * Stand-in for the Yunzhixun VoIP SDK's remote camera mode (com.yzx.api.UCSCameraType). The app
 * only receives it in CallStateListener.onRemoteCameraMode and ignores it; this stand-in never
 * reports a camera mode, so the type has no values.
 */
public enum UCSCameraType {
}
