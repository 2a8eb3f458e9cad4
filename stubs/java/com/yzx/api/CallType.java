package com.yzx.api;

/**
 * Stand-in for the Yunzhixun VoIP SDK's call type (com.yzx.api.CallType). The app places only
 * direct calls to a phone number.
 */
public enum CallType {
    DIRECT
}
