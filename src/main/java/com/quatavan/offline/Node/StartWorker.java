/*
 * WorkManager worker whose only action is logging a line and reporting success.
 */
package com.quatavan.offline.Node;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quatavan.util.LogUtil;

public class StartWorker extends Worker {

    public static final String TAG = StartWorker.class.getSimpleName();

    public StartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.i(TAG, "doWork");
        // Always succeeds, so WorkManager never retries this work.
        return ListenableWorker.Result.success();
    }
}
