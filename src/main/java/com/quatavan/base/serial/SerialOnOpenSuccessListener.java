/*
 * Called once the reader's port and read thread are set up.
 */
package com.quatavan.base.serial;

public interface SerialOnOpenSuccessListener {
    public void onSuccess();
}
