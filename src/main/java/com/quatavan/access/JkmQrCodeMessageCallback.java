/*
 * Three no-argument outcome hooks that a JkmQrCodeMessage stores: success, failure and error.
 */
package com.quatavan.access;

public interface JkmQrCodeMessageCallback {
    void onSuccess();

    void onFailed();

    void onError();
}
