/*
 * Three no-argument outcome hooks that a FaceMessage stores: success, failure and error.
 */
package com.quatavan.access;

public interface FaceMessageCallback {
    void onSuccess();

    void onFailed();

    void onError();
}
