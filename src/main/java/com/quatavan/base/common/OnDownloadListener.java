package com.quatavan.base.common;

import java.io.File;

/**
 * Reports the course of OkHttpClientUtil.download: progress in whole percent, then either the
 * saved file or the exception that stopped it.
 */
public interface OnDownloadListener {
    void onDownloadSuccess(File file);

    void onDownloading(int progress);

    void onDownloadFailed(Exception e);
}
