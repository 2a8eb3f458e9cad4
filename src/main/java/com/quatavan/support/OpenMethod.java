package com.quatavan.support;

import com.google.gson.JsonObject;

/**
 * Callback for an open attempt of one OpenType, reporting failure or success with or without an
 * authorization JSON object.
 */
public interface OpenMethod {

    OpenType getOpenType();

    void openFail(String message, JsonObject authProperty);

    void openFail(String tag);

    void openSuccess(String tag, JsonObject authProperty);

    void openSuccess(String tag);
}
