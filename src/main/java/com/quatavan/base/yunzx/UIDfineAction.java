package com.quatavan.base.yunzx;

/**
 * Intent actions that YunzxSdkHelper and the call screens exchange with YzxConnectionService:
 * ACTION_DIAL asks it to dial, the others report the call (answer, hang-up, ring timeout, call
 * time, DTMF). initAction prefixes them with the package name so they belong to this app. They
 * carry this app's own package name before initAction runs, so a receiver registered earlier
 * still matches.
 */
public class UIDfineAction {

    public static String ACTION_DIAL;
    public static String ACTION_DIAL_STATE;
    public static String ACTION_DIAL_HANGUP;
    public static String ACTION_ANSWER;
    public static String ACTION_CALL_TIME;
    public static String ACTION_DTMF;

    static {
        initAction("com.quatavan");
    }

    public static void initAction(String packageName) {
        ACTION_DIAL = packageName + ".ACTION_DIAL";
        ACTION_DIAL_STATE = packageName + ".ACTION_DIAL_STATE";
        ACTION_DIAL_HANGUP = packageName + ".ACTION_DIAL_HANGUP";
        ACTION_ANSWER = packageName + ".ACTION_ANSWER";
        ACTION_CALL_TIME = packageName + ".ACTION_CALL_TIME";
        ACTION_DTMF = packageName + ".ACTION_DTMF";
    }
}
