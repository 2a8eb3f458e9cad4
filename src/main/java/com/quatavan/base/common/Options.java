package com.quatavan.base.common;

/**
 * Per-call settings for HttpClient.post: the timeout, in milliseconds, for sending the request
 * and for reading the reply.
 */
public class Options {
    private final int timeout;

    public Options(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
