package com.quatavan.access;

/**
 * Creates the messages that carry a recognised face through UserFaceStore.
 */
public class Manager {
    public static final String TAG = "Manager";

    private static Manager instance = new Manager();

    public static Manager getInstance() {
        return instance;
    }

    private Manager() {
    }

    public FaceMessage createFaceMessage(String faceCode, FaceMessageCallback faceMessageCallback) {
        return new FaceMessage(faceCode, faceMessageCallback);
    }
}
