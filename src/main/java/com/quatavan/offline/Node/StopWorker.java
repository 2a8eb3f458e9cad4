/*
 * WorkManager worker that only logs and reports success.
 */
package com.quatavan.offline.Node;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quatavan.util.LogUtil;

public class StopWorker extends Worker {

    public static final String TAG = StartWorker.class.getSimpleName();

    public StopWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Returns success unconditionally, so no retry is scheduled.
        LogUtil.i(TAG, "doWork");
        return ListenableWorker.Result.success();
    }
}
